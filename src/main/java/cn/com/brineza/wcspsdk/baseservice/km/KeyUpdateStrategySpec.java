/*
 * Marker type for key update strategies passed to KMService; declares no methods.
 */
package cn.com.brineza.wcspsdk.baseservice.km;

public interface KeyUpdateStrategySpec {

}
