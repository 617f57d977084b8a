// Stand-in for React Native's networking hook, the host framework that asks for an interceptor:
// the interface alone.
package com.facebook.react.modules.network;

import okhttp3.Interceptor;

public interface NetworkInterceptorCreator
{
    Interceptor create();
}
