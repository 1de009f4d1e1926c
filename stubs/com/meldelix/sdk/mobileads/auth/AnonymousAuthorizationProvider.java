// Stand-in for the ad service SDK's sign-in provider for players without an account.
package com.meldelix.sdk.mobileads.auth;

public class AnonymousAuthorizationProvider {
}
