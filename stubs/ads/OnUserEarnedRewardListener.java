// Stand-in for the mobile ads SDK (not available here): told when the user earns an ad's reward.
package ads;

import rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void a(RewardItem rewardItem);
}
