package com.talsaza.femas.common.activity;

import org.syvarel.hybridx.RemoteActivity;

/**
 * The SDK's remote page (FmPageManager.openRemoteH5): the container's browser page for a remote
 * "uri" with "options"; a remote page gets no JavaScript interface.
 */
public class FmRemoteActivity extends RemoteActivity {
}
