/*
 * Nests provinces, cities and lists of area names; the default values let a JSON parser leave
 * fields that are absent as empty values.
 */
package com.valtabex.android.common

/**
 * 省市区数据 (assets/province.json)
 */
class ProvinceEntity(val name: String = "", val city: List<CityEntity> = emptyList()) {
    class CityEntity(val name: String = "", val area: List<String> = emptyList())
}
