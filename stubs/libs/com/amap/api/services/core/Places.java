/*
 * Part of the AMap search stand-in: the small place list that PoiSearch, Inputtips and DistrictSearch
 * answer from (a few places around the default location of the location stand-in, and a few in the
 * other cities that the backend stand-in serves), and the city-name match they share.
 */
package com.amap.api.services.core;

import java.util.Arrays;
import java.util.List;

/**
 * Both lists come from Arrays.asList, so their size is fixed and add or remove throws
 * UnsupportedOperationException. Each Place spells its city as in CITIES, which lets the searches
 * pair places with cities. sameCity also matches when either side is null, and because containment
 * is tested both ways, any keyword that is part of a city name matches that city.
 */
public final class Places {

    public static final class Place {
        public final String id, name, address, district, city;
        public final double lat, lng;

        Place(String id, String name, String address, String district, String city, double lat, double lng) {
            this.id = id;
            this.name = name;
            this.address = address;
            this.district = district;
            this.city = city;
            this.lat = lat;
            this.lng = lng;
        }
    }

    public static final class City {
        public final String name;
        public final double lat, lng;

        City(String name, double lat, double lng) {
            this.name = name;
            this.lat = lat;
            this.lng = lng;
        }
    }

    public static final List<City> CITIES = Arrays.asList(
            new City("北京市", 39.904200, 116.407400),
            new City("上海市", 31.230400, 121.473700),
            new City("天津市", 39.084200, 117.200900));

    public static final List<Place> PLACES = Arrays.asList(
            new Place("bj01", "天安门广场", "东长安街", "东城区", "北京市", 39.905500, 116.397600),
            new Place("bj02", "天安门东(地铁站)", "1号线", "东城区", "北京市", 39.907800, 116.401400),
            new Place("bj03", "天安门西(地铁站)", "1号线", "西城区", "北京市", 39.907500, 116.391200),
            new Place("bj04", "中国国家博物馆", "东长安街16号", "东城区", "北京市", 39.905000, 116.401300),
            new Place("bj05", "故宫博物院", "景山前街4号", "东城区", "北京市", 39.916300, 116.397200),
            new Place("bj06", "北京饭店", "东长安街33号", "东城区", "北京市", 39.909500, 116.408500),
            new Place("bj07", "王府井步行街", "王府井大街", "东城区", "北京市", 39.911000, 116.410400),
            new Place("bj08", "北京站", "毛家湾胡同甲13号", "东城区", "北京市", 39.902900, 116.427200),
            new Place("bj09", "北京西站", "莲花池东路118号", "丰台区", "北京市", 39.894900, 116.321900),
            new Place("bj10", "北京南站", "永外大街车站路12号", "丰台区", "北京市", 39.865200, 116.378600),
            new Place("bj11", "三里屯太古里", "三里屯路19号", "朝阳区", "北京市", 39.933100, 116.454500),
            new Place("bj12", "中关村", "中关村大街", "海淀区", "北京市", 39.983600, 116.316400),
            new Place("bj13", "首都国际机场", "首都机场路", "顺义区", "北京市", 40.079900, 116.603100),
            new Place("bj14", "大兴国际机场", "榆垡镇", "大兴区", "北京市", 39.509800, 116.410500),
            new Place("sh01", "人民广场", "人民大道", "黄浦区", "上海市", 31.231700, 121.472600),
            new Place("sh02", "南京东路步行街", "南京东路", "黄浦区", "上海市", 31.235300, 121.480000),
            new Place("sh03", "外滩", "中山东一路", "黄浦区", "上海市", 31.240000, 121.490000),
            new Place("sh04", "东方明珠", "世纪大道1号", "浦东新区", "上海市", 31.239700, 121.499800),
            new Place("sh05", "上海站", "秣陵路303号", "静安区", "上海市", 31.249700, 121.456000),
            new Place("sh06", "上海虹桥站", "申贵路1500号", "闵行区", "上海市", 31.194100, 121.320700),
            new Place("sh07", "浦东国际机场", "启航路900号", "浦东新区", "上海市", 31.144300, 121.808300),
            new Place("tj01", "天津文化中心", "乐园道", "河西区", "天津市", 39.085600, 117.203200),
            new Place("tj02", "天津站", "新纬路1号", "河北区", "天津市", 39.136100, 117.210600),
            new Place("tj03", "天津滨海国际机场", "机场大道", "东丽区", "天津市", 39.124400, 117.346200));

    private Places() {
    }

    /** An empty name on either side matches; else one must contain the other ("北京" and "北京市"). */
    public static boolean sameCity(String a, String b) {
        if (a == null || b == null || a.isEmpty() || b.isEmpty()) return true;
        return a.contains(b) || b.contains(a);
    }
}
