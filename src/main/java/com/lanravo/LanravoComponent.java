package com.lanravo;

import com.lanravo.api.LanravoInterceptor;

import javax.inject.Singleton;

import dagger.Component;

/**
 * Makes the injected parts of the SDK. LanravoApplicationDelegate creates it when the SDK starts.
 */
@Singleton
@Component
public interface LanravoComponent
{
    LanravoInterceptor.ETagInterceptor eTagInterceptor();
}
