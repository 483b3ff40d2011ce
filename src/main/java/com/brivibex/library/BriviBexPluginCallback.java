package com.brivibex.library;

/**
 * Callbacks to the game. The game's C# scripts implement it and hand it to
 * BriviBexActivity.InitGame.
 */
public interface BriviBexPluginCallback {
    void onInitOver();

    void onSkuDetailsResponse(String[] skus, String[] prices);

    void onBuyItemResponse(boolean isSuccess, String message);

    void onInterstitialAdClosed();

    void onRewardedAdClosed(boolean getReward);
}
