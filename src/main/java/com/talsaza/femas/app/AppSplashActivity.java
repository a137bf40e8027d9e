package com.talsaza.femas.app;

import android.os.Bundle;

import com.talsaza.femas.common.activity.FmSplashActivity;
import com.talsaza.femas.common.api.FemasBaseApi;
import com.talsaza.femas.common.api.FmFundRequest;
import com.talsaza.femas.common.bean.FmAD;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The app's launcher: the SDK's splash flow with the app's splash ad call and user guide images.
 */
public class AppSplashActivity extends FmSplashActivity {

    /** The splash ad list on the SDK's business host. */
    interface AdApi {
        @GET("ad/splash")
        Call<FmAD> splashAds();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The SDK is set up (business host, page tracking) before the splash asks for anything.
        FemasBaseApi.getInstance().init(getApplication());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean isCheckDeviceRooted() {
        return true;
    }

    @Override
    protected void onADDownLoad(Call<FmAD> call) {
        AdApi api = FmFundRequest.createApi(FemasBaseApi.getInstance().getBusinessHost(), AdApi.class);
        super.onADDownLoad(api == null ? null : api.splashAds());
    }

    @Override
    protected void launchUserGuidePage(int[] imageResIds) {
        super.launchUserGuidePage(new int[]{R.drawable.app_guide_1, R.drawable.app_guide_2, R.drawable.app_guide_3});
    }
}
