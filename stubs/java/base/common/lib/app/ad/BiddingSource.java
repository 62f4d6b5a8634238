// Stand-in for the ad networks' current bids: each slot's price is what the ad stand-in or a test set.
package base.common.lib.app.ad;

public class BiddingSource {
    private static final BiddingSource FULL_VIDEO = new BiddingSource();
    private static final BiddingSource FULL_VIDEO2 = new BiddingSource();
    private static final BiddingSource FULL_VIDEO3 = new BiddingSource();
    private static final BiddingSource REWARD_VIDEO = new BiddingSource();
    private static final BiddingSource REWARD_VIDEO2 = new BiddingSource();
    private static final BiddingSource REWARD_VIDEO3 = new BiddingSource();

    private volatile double price;

    public static BiddingSource fullVideo() {
        return FULL_VIDEO;
    }

    public static BiddingSource fullVideo2() {
        return FULL_VIDEO2;
    }

    public static BiddingSource fullVideo3() {
        return FULL_VIDEO3;
    }

    public static BiddingSource rewardVideo() {
        return REWARD_VIDEO;
    }

    public static BiddingSource rewardVideo2() {
        return REWARD_VIDEO2;
    }

    public static BiddingSource rewardVideo3() {
        return REWARD_VIDEO3;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
