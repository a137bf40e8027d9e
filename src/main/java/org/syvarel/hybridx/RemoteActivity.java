package org.syvarel.hybridx;

/**
 * A browser page for a remote "uri" (PageManager.openUrl), with the page "options" of
 * BaseActivity. The remote page gets none of the container's modules.
 */
public class RemoteActivity extends HybridActivity {

    @Override
    protected void addJavascriptInterfaces() {
        // a remote page is not the app's: no JavaScript interface
    }
}
