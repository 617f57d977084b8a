package com.lanravo.api;

/**
 * Handed in by the app through LanravoInterceptor.setApiCommon. refreshToken gets a new token and
 * sets it on the interceptor with setAuthHeader.
 */
public interface ApiCommon
{
    void refreshToken();
}
