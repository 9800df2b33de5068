package shopstub;

/** Stand-in for the shop backend: the commands of catalogue, search, product detail and promotions. */
final class Catalogue {
	static void register(ShopServer s) {
	}
}
