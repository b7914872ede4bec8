package com.pelrara.sametime.core.constants;

/**
 * How an IM is encrypted.
 */
public enum EncLevel
{
   ENC_LEVEL_NONE
}
