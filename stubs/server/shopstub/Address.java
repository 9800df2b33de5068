// Stand-in for the shop backend the app calls (the real one cannot be had), for the tests and for the
// README's start command. This file: the signed-in user's delivery addresses and the region tree
// (province, city, district, village) with each city's store.
package shopstub;

import org.json.JSONArray;
import org.json.JSONObject;
import shopstub.ShopServer.Req;

/** Stand-in for the shop backend: the commands of delivery addresses and regions. */
final class Address {
	private Address() {
	}

	static void register(ShopServer s) {
		s.on("GLXMobileFindUserAddressCmd", r -> r.json(new JSONObject().put("addressList", r.user().getJSONArray("addresses"))));
		s.on("SaveAddressCmd", r -> save(r, null));
		s.on("UpdateAddressCmd", r -> save(r, p(r, "addressId")));
		s.on("DeleteAddressCmd", Address::delete);
		s.on("SetPrimaryAddressCmd", r -> primary(r, true));
		s.on("CancelPrimaryAddressCmd", r -> primary(r, false));
		s.on("GLMobileOrderAddressCmd", Address::orderAddress);
		s.on("mGetAllProv", r -> r.json(new JSONObject().put("AllProv", map(regions(r)))));
		s.on("FindProvinceListCmd", r -> r.json(new JSONObject().put("provinceList", list(regions(r), "provinceNum", "provinceName"))));
		s.on("mGetCityByProv", r -> r.json(new JSONObject().put("AllCity", map(cities(r, p(r, "provId"))))));
		s.on("FindCityListCmd", r -> r.json(new JSONObject().put("cityList", list(cities(r, p(r, "province")), "cityNum", "cityName"))));
		s.on("FindRegionListCmd", r -> {
			JSONObject[] c = city(r, p(r, "city"));
			r.json(new JSONObject().put("regionList", list(c == null ? new JSONArray() : c[1].getJSONArray("districts"), "regionNum", "regionName")));
		});
		s.on("mGetCountryByDistrict", r -> {
			JSONObject d = district(r, p(r, "districtId"));
			r.json(new JSONObject().put("AllCountry", d == null ? new JSONObject() : d.getJSONObject("villages")));
		});
		s.on("mChangeCity", r -> {
			JSONObject[] c = city(r, p(r, "cityId"));
			r.json(c == null ? new JSONObject().put("errorMessage", "该城市暂无门店") : new JSONObject().put("storeId", c[1].getString("storeId")));
		});
	}

	/** A form or query field; "" when absent. */
	private static String p(Req r, String name) {
		return r.params.getOrDefault(name, "");
	}

	/**
	 * SaveAddressCmd (id null: a new address, the default when it is the first) and UpdateAddressCmd: the ids
	 * province, city, region and country (village, may be empty) must form a chain of the region tree; the
	 * names are taken from it. Refusals: 1001 no consignee, 1002 bad mobile, 1003 unknown region, 1004 no
	 * street address, 1005 no such address.
	 */
	static void save(Req r, String id) throws Exception {
		JSONArray addresses = r.user().getJSONArray("addresses");
		JSONObject a = id == null ? new JSONObject() : ShopServer.find(addresses, "addressId", id);
		JSONObject prov = ShopServer.find(regions(r), "id", p(r, "province"));
		JSONObject city = prov == null ? null : ShopServer.find(prov.getJSONArray("cities"), "id", p(r, "city"));
		JSONObject district = city == null ? null : ShopServer.find(city.getJSONArray("districts"), "id", p(r, "region"));
		String village = p(r, "country").isEmpty() || district == null ? "" : district.getJSONObject("villages").optString(p(r, "country"), null);
		String code = a == null ? "1005" : p(r, "consignee").isEmpty() ? "1001" : !p(r, "celphone").matches("1[3-9]\\d{9}") ? "1002"
				: district == null || village == null ? "1003" : p(r, "smallAddress").isEmpty() ? "1004" : null;
		if (code != null) {
			r.json(new JSONObject().put("status", "0").put("errorCode", code));
			return;
		}
		a.put("consignee", p(r, "consignee")).put("celphone", p(r, "celphone")).put("province", prov.getString("name"))
				.put("provinceId", prov.getString("id")).put("city", city.getString("name")).put("cityId", city.getString("id"))
				.put("region", district.getString("name")).put("regionId", district.getString("id")).put("village", village)
				.put("villageId", village.isEmpty() ? "" : p(r, "country")).put("smallAddress", p(r, "smallAddress"))
				.put("zipcode", p(r, "zipCode"));
		if (id == null) addresses.put(a.put("addressId", r.shop.newId()).put("isPrimary", addresses.length() == 0 ? "1" : "0"));
		r.json(new JSONObject().put("status", "1"));
	}

	/** DeleteAddressCmd: removes the user's address "id". */
	static void delete(Req r) throws Exception {
		JSONArray addresses = r.user().getJSONArray("addresses");
		String status = "0";
		for (int i = 0; i < addresses.length(); i++) {
			if (addresses.getJSONObject(i).getString("addressId").equals(p(r, "id"))) {
				addresses.remove(i);
				status = "1";
				break;
			}
		}
		r.json(new JSONObject().put("status", status));
	}

	/** SetPrimaryAddressCmd makes addressId the only default; CancelPrimaryAddressCmd leaves none. */
	static void primary(Req r, boolean set) throws Exception {
		JSONArray addresses = r.user().getJSONArray("addresses");
		JSONObject a = ShopServer.find(addresses, "addressId", p(r, "addressId"));
		for (int i = 0; a != null && set && i < addresses.length(); i++) addresses.getJSONObject(i).put("isPrimary", "0");
		if (a != null) a.put("isPrimary", set ? "1" : "0");
		r.json(new JSONObject().put("status", a != null ? "1" : "0"));
	}

	/** GLMobileOrderAddressCmd: the province of cityId and that city's districts, both as id → name maps. */
	static void orderAddress(Req r) throws Exception {
		JSONObject[] c = city(r, p(r, "cityId"));
		r.json(new JSONObject().put("provInfo", c == null ? new JSONObject() : new JSONObject().put(c[0].getString("id"), c[0].getString("name")))
				.put("regionList", c == null ? new JSONObject() : map(c[1].getJSONArray("districts"))));
	}

	private static JSONArray regions(Req r) throws Exception {
		return r.shop.data.getJSONArray("regions");
	}

	/** The cities of a province; none for an unknown id. */
	private static JSONArray cities(Req r, String provId) throws Exception {
		JSONObject prov = ShopServer.find(regions(r), "id", provId);
		return prov == null ? new JSONArray() : prov.getJSONArray("cities");
	}

	/** {province, city} of a city id, or null. */
	private static JSONObject[] city(Req r, String id) throws Exception {
		for (int i = 0; i < regions(r).length(); i++) {
			JSONObject prov = regions(r).getJSONObject(i), c = ShopServer.find(prov.getJSONArray("cities"), "id", id);
			if (c != null) return new JSONObject[] { prov, c };
		}
		return null;
	}

	private static JSONObject district(Req r, String id) throws Exception {
		for (int i = 0; i < regions(r).length(); i++) {
			JSONArray cs = regions(r).getJSONObject(i).getJSONArray("cities");
			for (int j = 0; j < cs.length(); j++) {
				JSONObject d = ShopServer.find(cs.getJSONObject(j).getJSONArray("districts"), "id", id);
				if (d != null) return d;
			}
		}
		return null;
	}

	/** {id: name, ...} of entries, in their order. */
	private static JSONObject map(JSONArray a) throws Exception {
		JSONObject m = new JSONObject();
		for (int i = 0; i < a.length(); i++) m.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i).getString("name"));
		return m;
	}

	/** [{idKey: id, nameKey: name}, ...] of entries. */
	private static JSONArray list(JSONArray a, String idKey, String nameKey) throws Exception {
		JSONArray out = new JSONArray();
		for (int i = 0; i < a.length(); i++)
			out.put(new JSONObject().put(idKey, a.getJSONObject(i).getString("id")).put(nameKey, a.getJSONObject(i).getString("name")));
		return out;
	}
}
