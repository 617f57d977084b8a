// Stand-in for Facebook's Graph response (see GraphRequest).
package com.facebook;

public class GraphResponse
{
}
