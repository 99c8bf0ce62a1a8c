/*
 * Immutable update strategy holding a cycle length and an ahead period, both in days, built
 * through Builder with defaults of 365 and 7.
 */
package cn.com.brineza.wcspsdk.baseservice.km;

public class KeyPeriodicUpdateStrategySpec implements KeyUpdateStrategySpec {

    public static class Builder {
        /**
         * Also resets aheadInDays to cycleInDays / 49 using integer division, so 365 gives 7 and
         * 30 gives 0. Call setAheadInDays after this one to keep a custom value.
         */
        public Builder setCycleInDays(int cycleInDays) {
            this.cycleInDays = cycleInDays;
            this.aheadInDays = cycleInDays / 49;
            return this;
        }

        public Builder setAheadInDays(int aheadInDays) {
            this.aheadInDays = aheadInDays;
            return this;
        }

        public KeyPeriodicUpdateStrategySpec build() {
            return new KeyPeriodicUpdateStrategySpec(cycleInDays, aheadInDays);
        }

        private int cycleInDays = 365;
        private int aheadInDays = 7;
    }

    public int cycleInDays() {
        return cycleInDays;
    }

    public int aheadInDays() {
        return aheadInDays;
    }

    /**
     * Private, so Builder is the only way to get an instance.
     */
    private KeyPeriodicUpdateStrategySpec(int cycleInDays, int aheadInDays) {
        this.cycleInDays = cycleInDays;
        this.aheadInDays = aheadInDays;
    }

    private int cycleInDays;
    private int aheadInDays;
}
