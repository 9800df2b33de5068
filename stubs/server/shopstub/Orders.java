package shopstub;

/** Stand-in for the shop backend: the commands of my orders, returns and comments. */
final class Orders {
	static void register(ShopServer s) {
	}
}
