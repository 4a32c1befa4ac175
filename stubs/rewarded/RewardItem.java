// Stand-in for the mobile ads SDK (not available here): the reward a rewarded ad grants.
package rewarded;

public class RewardItem {
    private final int amount;

    public RewardItem(int amount) {
        this.amount = amount;
    }

    /** The reward amount. */
    public int a() {
        return amount;
    }
}
