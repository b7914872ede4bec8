package com.pelrara.sametime.token;

/**
 * A login token, carried by a LoginEvent.
 */
public class Token
{
}
