/*
 * Turns game and account events into Firebase Analytics events: sign-up, login, purchase, level
 * end, level up, and virtual-currency spend and earn. Each method builds a fresh Bundle of
 * standard parameters and logs one event, except the currency methods, which log one event per
 * positive amount. The activity is kept for reading the stored account name when a level-up is
 * logged.
 */
package com.obvelix.three.manager;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;

import com.android.billingclient.api.SkuDetails;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvelix.three.net.bean.ParamBean;
import com.obvelix.three.utils.PreferenceUtil;

/**
 * 谷歌 Firebase Analytics 统计的代码入口
 */
public class AnalyticsManager {
  private FirebaseAnalytics analytics;
  private Activity activity;

  /**
   * The Firebase instance is fetched once here and reused by every logging method.
   */
  public AnalyticsManager(Activity activity) {
    this.activity = activity;
    analytics = FirebaseAnalytics.getInstance(activity);
  }

  /** 注册 */
  public void registrationComplete(String method) {
    Bundle params = new Bundle();
    params.putString(FirebaseAnalytics.Param.METHOD, method);
    analytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, params);
  }

  /** 充值 */
  public void purchase(ParamBean.DataBean data) {
    // The item bundle carries the sku id and name, with the brand fixed to "Google".
    Bundle item = new Bundle();
    item.putString(FirebaseAnalytics.Param.ITEM_ID, data.getSku_id());
    item.putString(FirebaseAnalytics.Param.ITEM_NAME, data.getItem_name());
    item.putString(FirebaseAnalytics.Param.ITEM_BRAND, "Google");

    Bundle params = new Bundle();

    params.putString(FirebaseAnalytics.Param.CURRENCY, data.getCurrency());
    // The order's out_trade_no becomes the transaction id of the purchase event.
    params.putString(FirebaseAnalytics.Param.TRANSACTION_ID, data.getOut_trade_no());
    params.putDouble(FirebaseAnalytics.Param.VALUE, data.getPrice());
    // The purchase event takes its items as a Parcelable array, here holding the single item
    // bundle.
    params.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Parcelable[]{item});
    analytics.logEvent(FirebaseAnalytics.Event.PURCHASE, params);
  }

  /** 登录 */
  public void login(String method) {
    Bundle bundle = new Bundle();
    bundle.putString(FirebaseAnalytics.Param.METHOD, method);
    analytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
  }

  public void achievedLevel(String level) {
    Bundle params = new Bundle();
    // A level of "7" is logged as level name "Level_7", always marked as a success.
    params.putString(FirebaseAnalytics.Param.LEVEL_NAME, "Level_" + level);
    params.putBoolean(FirebaseAnalytics.Param.SUCCESS, true);
    analytics.logEvent(FirebaseAnalytics.Event.LEVEL_END, params);
  }

  public void levelUp(String level) {
    // The character is the account string stored in preferences under "account".
    String account = PreferenceUtil.getString(activity, "account");
    Bundle params = new Bundle();
    params.putString(FirebaseAnalytics.Param.CHARACTER, account);
    // Long.parseLong throws NumberFormatException for text such as "3.5" or an empty string, and
    // then no event is logged.
    params.putLong(FirebaseAnalytics.Param.LEVEL, Long.parseLong(level));
    analytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, params);
  }

  public void spendCoin(String name, String coins, String gems) {
    // Both strings are parsed before any event is logged, so a bad value in either one throws and
    // nothing is sent.
    double coinsDouble = Double.parseDouble(coins);
    double gemsDouble = Double.parseDouble(gems);
    // Only positive amounts are logged; with coins "20" and gems "0", just one Coin event is sent.
    if (coinsDouble > 0) {
      Bundle bundle = new Bundle();
      bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
      bundle.putDouble(FirebaseAnalytics.Param.VALUE, coinsDouble);
      bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, "Coin");
      analytics.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, bundle);
    }

    if (gemsDouble > 0) {
      Bundle bundle = new Bundle();
      bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
      bundle.putDouble(FirebaseAnalytics.Param.VALUE, gemsDouble);
      bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, "Gems");
      analytics.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, bundle);
    }
  }

  /**
   * Works like spendCoin but without an item name: each positive amount logs its own earn event,
   * tagged Coin or Gems.
   */
  public void earnCoin(String coins, String gems) {
    double coinsDouble = Double.parseDouble(coins);
    double gemsDouble = Double.parseDouble(gems);
    if (coinsDouble > 0) {
      Bundle bundle = new Bundle();
      bundle.putDouble(FirebaseAnalytics.Param.VALUE, coinsDouble);
      bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, "Coin");
      analytics.logEvent(FirebaseAnalytics.Event.EARN_VIRTUAL_CURRENCY, bundle);
    }

    if (gemsDouble > 0) {
      Bundle bundle = new Bundle();
      bundle.putDouble(FirebaseAnalytics.Param.VALUE, gemsDouble);
      bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, "Gems");
      analytics.logEvent(FirebaseAnalytics.Event.EARN_VIRTUAL_CURRENCY, bundle);
    }
  }

  /** 取消谷歌支付，不上报 */
  public void purchaseCanceled(SkuDetails sku) {
  }

  /** 启动谷歌支付，不上报 */
  public void startPurchase(String skuId) {
  }
}
