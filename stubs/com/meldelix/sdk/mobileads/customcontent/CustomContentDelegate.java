// Stand-in for the ad service SDK's custom content delegate.
package com.meldelix.sdk.mobileads.customcontent;

import java.util.List;

public interface CustomContentDelegate {
    void onLoadedCustomContent(List<CustomContent> customContentList);

    void onFailedToLoadCustomContent(String slotName, String error);
}
