/*
 * Update strategy with no settings, used by KMService's creation defaults; only Builder creates
 * instances.
 */
package cn.com.brineza.wcspsdk.baseservice.km;

public class KeyNoUpdateStrategySpec implements KeyUpdateStrategySpec {

    private KeyNoUpdateStrategySpec() {
    }

    public static class Builder {

        public KeyNoUpdateStrategySpec build() {
            return new KeyNoUpdateStrategySpec();
        }
    }
}
