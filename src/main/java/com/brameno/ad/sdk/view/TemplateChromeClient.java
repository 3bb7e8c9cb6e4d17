/*
 * Chrome client for the template web view. It reaches the owner through the SetCustomWebViewTask
 * that created it. Web permission requests are granted only for the protected media ID resource.
 * Custom-view show and hide calls are forwarded to the owner's rhythmVpaidAdView. Each callback
 * reports its own exceptions, without a function tag.
 */
package com.brameno.ad.sdk.view;

import android.os.Build;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.util.ArrayList;
import java.util.List;

final class TemplateChromeClient extends WebChromeClient {
    final SetCustomWebViewTask parent;

    TemplateChromeClient(SetCustomWebViewTask parent) {
        this.parent = parent;
    }

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        try {
            // PermissionRequest exists only from API 21. On older versions the request is neither
            // granted nor denied here.
            if (Build.VERSION.SDK_INT >= 21) {
                List<String> granted = new ArrayList<>();
                String[] resources = request.getResources();
                if (resources != null) {
                    for (String resource : resources) {
                        // Only protected media ID passes the filter. A request for video capture
                        // plus protected media ID gets just the latter granted, and a request with
                        // no matching resource, or a null list, is denied.
                        if (PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(resource)) {
                            granted.add(resource);
                        }
                    }
                }
                if (granted.isEmpty()) {
                    request.deny();
                } else {
                    request.grant(granted.toArray(new String[0]));
                }
            }
        } catch (Exception ex) {
            if (this.parent.owner.rhythmVideoAd != null) {
                this.parent.owner.rhythmVideoAd.reportException(ex);
            }
        }
    }

    @Override
    public final void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        try {
            // There is no null check here. If rhythmVpaidAdView is null, the resulting
            // NullPointerException is caught below and reported.
            this.parent.owner.rhythmVpaidAdView.onShowCustomView(view, callback);
        } catch (Exception ex) {
            if (this.parent.owner.rhythmVideoAd != null) {
                this.parent.owner.rhythmVideoAd.reportException(ex);
            }
        }
    }

    @Override
    public final void onHideCustomView() {
        try {
            if (this.parent.owner.rhythmVpaidAdView != null) {
                this.parent.owner.rhythmVpaidAdView.onHideCustomView();
            }
        } catch (Exception ex) {
            if (this.parent.owner.rhythmVideoAd != null) {
                this.parent.owner.rhythmVideoAd.reportException(ex);
            }
        }
    }
}
