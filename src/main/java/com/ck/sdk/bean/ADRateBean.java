package com.ck.sdk.bean;

/**
 * One entry of the ad config's video rates (rate.video).
 */
public class ADRateBean {
}
