package com.lanravo.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Response;

/**
 * An error that the server names in a JSON body: {"name": "..."}.
 */
public class Error
{
    public String name;

    /**
     * Reads the body through peekBody, so the response is still whole for its caller.
     *
     * @return the error the body names, or null when the body is no such JSON
     */
    public static Error fromResponse(Response response)
    {
        try
        {
            JSONObject json = new JSONObject(response.peekBody(Long.MAX_VALUE).string());
            if (!json.has("name"))
            {
                return null;
            }
            Error error = new Error();
            error.name = json.getString("name");
            return error;
        }
        catch (IOException | JSONException e)
        {
            return null;
        }
    }
}
