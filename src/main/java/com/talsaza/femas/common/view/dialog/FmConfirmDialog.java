/*
 * Build creates the dialog with newDialog and points its builder field at the Builder itself.
 * onCreate runs when the dialog is first shown or created, and reads the Builder's texts,
 * listeners and visibilities into the layout. Because that read happens late, Builder setters
 * called after build but before the first show still apply. A subclass pairs with a Builder
 * subclass whose newDialog returns it.
 */
package com.talsaza.femas.common.view.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

import com.talsaza.femas.common.R;

/**
 * A dialog with a title, a header, a content text and two buttons, made by its Builder. A button
 * without a listener dismisses the dialog.
 */
public class FmConfirmDialog extends AppCompatDialog {

    /**
     * Protected, so a subclass can reach the views once onCreate has found them.
     */
    protected TextView tvTitle;
    protected TextView tvHeader;
    protected TextView tvContent;

    /** The texts, listeners and visibilities: those given to the Builder that built it. */
    private Builder<?> builder;

    /**
     * Made directly, the dialog gets an empty Builder: no title, header or content, and
     * default-labelled buttons with no listeners.
     */
    public FmConfirmDialog(@NonNull Context context, int theme) {
        super(context, theme);
        builder = new Builder<>(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lookups below need this layout in place first.
        setContentView(R.layout.fm_dialog_confirm);
        tvTitle = findViewById(R.id.fm_dialog_title);
        tvHeader = findViewById(R.id.fm_dialog_header);
        tvContent = findViewById(R.id.fm_dialog_content);
        showText(tvTitle, builder.title);
        showText(tvHeader, builder.header);
        showText(tvContent, builder.content);

        Button positive = findViewById(R.id.fm_dialog_positive);
        // Only null falls back to femas_ok; an empty text leaves a blank button.
        positive.setText(builder.positiveText != null ? builder.positiveText : getContext().getString(R.string.femas_ok));
        // Passing View.GONE through the Builder shows a single button.
        positive.setVisibility(builder.positiveVisibility);
        positive.setOnClickListener(this::onPositiveClick);
        Button negative = findViewById(R.id.fm_dialog_negative);
        negative.setText(builder.negativeText != null ? builder.negativeText : getContext().getString(R.string.femas_cancel));
        negative.setVisibility(builder.negativeVisibility);
        negative.setOnClickListener(this::onNegativeClick);
    }

    private static void showText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * With a listener set, the dialog stays open unless the listener dismisses it; the listener
     * gets BUTTON_POSITIVE (-1) as which.
     */
    protected void onPositiveClick(View v) {
        if (builder.positiveListener != null) {
            builder.positiveListener.onClick(this, DialogInterface.BUTTON_POSITIVE);
        } else {
            dismiss();
        }
    }

    protected void onNegativeClick(View v) {
        if (builder.negativeListener != null) {
            builder.negativeListener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
        } else {
            dismiss();
        }
    }

    /**
     * T is the type build returns; a Builder for a subclass must override newDialog to create a T.
     */
    public static class Builder<T extends FmConfirmDialog> {
        protected final Context context;
        private String title;
        private String header;
        private String content;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private int positiveVisibility = View.VISIBLE;
        private int negativeVisibility = View.VISIBLE;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        public Builder<T> setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder<T> setHeader(String header) {
            this.header = header;
            return this;
        }

        public Builder<T> setContent(String content) {
            this.content = content;
            return this;
        }

        /**
         * @param text the button's text; null gives the default one
         */
        public Builder<T> setPositiveButton(String text) {
            return setPositiveButton(text, null);
        }

        /**
         * Each call replaces both text and listener, so a later one-argument call drops an earlier
         * listener.
         */
        public Builder<T> setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder<T> setNegativeButton(String text) {
            return setNegativeButton(text, null);
        }

        public Builder<T> setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder<T> setPositiveButtonVisibility(int visibility) {
            this.positiveVisibility = visibility;
            return this;
        }

        public Builder<T> setNegativeButtonVisibility(int visibility) {
            this.negativeVisibility = visibility;
            return this;
        }

        public T build() {
            // The cast below is needed because the private builder field cannot be reached through
            // a variable of type T.
            T dialog = newDialog();
            ((FmConfirmDialog) dialog).builder = this;
            return dialog;
        }

        /**
         * The cast is unchecked: a Builder whose T is a subclass but which keeps this default
         * fails with ClassCastException where build's result is used.
         */
        @SuppressWarnings("unchecked")
        protected T newDialog() {
            return (T) new FmConfirmDialog(context, R.style.FemasDialogTheme);
        }
    }
}
