/*
 * Holds a coordinate pair as strings; GeoAddress passes jingDu as longitude and weiDu as latitude.
 */
package net.renvonia.cmsv6.map;

public class GeoPoint {
    public String jingDu;
    public String weiDu;

    public GeoPoint(String jingDu, String weiDu) {
        this.jingDu = jingDu;
        this.weiDu = weiDu;
    }
}
