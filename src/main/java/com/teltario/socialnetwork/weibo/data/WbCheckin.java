package com.teltario.socialnetwork.weibo.data;

import com.teltario.socialnetwork.data.SNSCheckin;

/**
 * The place a Weibo post was checked in at (empty when it has none).
 */
public class WbCheckin extends SNSCheckin {
}
