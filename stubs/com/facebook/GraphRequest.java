// Stand-in for Facebook's Graph request, an ad service that is not rebuilt here: its callback alone.
package com.facebook;

public class GraphRequest
{
    public interface Callback
    {
        void onCompleted(GraphResponse response);
    }
}
