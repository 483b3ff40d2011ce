/*
 * Holds the event IDs passed as eventId to DataCollectController.SendEvent; the string value, not
 * the constant name, is what reaches the server.
 */
package com.brivibex.library.analytics;

public class DataCollectEventIds
{
    //用户相关
    public static final String Event_Start = "Start";
    public static final String Event_Pause = "Pause";
    public static final String Event_Resume = "Resume";
    //购买相关
    public static final String Event_BuyItem = "BuyItem";
    //自家全屏广告相关
    public static final String Event_HouseFullAdClick = "HouseFullAdClick";
    /**
     * FullHouseAdDialog sends these three IDs on show, click and close, each with the ad key in
     * its value.
     */
    public static final String Event_HouseFullAdShowed = "HouseFullAdShowed";
    public static final String Event_HouseFullAdClosed = "HouseFullAdClosed";
    //广告相关
    public static final String Event_InterstitialAdShowed = "InterstitialAdShowed";
    public static final String Event_InterstitialAdClosed = "InterstitialAdClosed";
    public static final String Event_RewardedAdShowed = "ShowRewardedAdShowed";
    public static final String Event_RewardedAdClosed = "RewardedAdClosed";
}
