/*
 * Setters a user center screen exposes: arc progress and its maximum, level, VIP and limit texts,
 * coin, name, top hint and loading state. getArcProgress reads the current arc value back.
 */
package com.dalrirel.uapp_mvp.iviews;

import android.graphics.drawable.Drawable;

public interface IUserCenterView {

    void setArcProgress(int progress);

    void setMaxArcProgress(int maxArcProgress);

    void isHighestLevel(boolean isHighestLevel);

    void setLimitationSumText(String limitationSum);

    void setConsume(String consume);

    int getArcProgress();

    void setCoinText(String coinText);

    void setUserName(String userName);

    void setNextLevelText(String nextLevelText);

    void setVip(String vip);

    void setlevelImg(Drawable levelImg);

    void setTopHint(String msg);

    void isShowTopHint(boolean show);

    void isLoading(boolean loading);

}
