// Stand-in for the ad service SDK's client options.
package com.meldelix.sdk.mobileads.config;

public class ClientConfigOptions {
}
