package com.lanravo.storage;

import javax.inject.Inject;

/**
 * Injected into the ETagInterceptor, which calls none of its members yet.
 */
public class LanravoAssetManager
{
    @Inject
    LanravoAssetManager()
    {
    }
}
