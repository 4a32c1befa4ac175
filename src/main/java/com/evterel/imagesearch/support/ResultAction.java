/*
 * Six constants naming actions on a result; the enum holds no data or behaviour.
 */
package com.evterel.imagesearch.support;

public enum  ResultAction
{
    SHARE_RESULT,
    SET_AS,
    SET_RESULT,
    SAVE_RESULT,
    FAVORITE_IMAGE,
    OPEN_SOURCE_PAGE,
}
