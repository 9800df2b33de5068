package shopstub;

/** Stand-in for the shop backend: the commands of account, login and profile. */
final class Account {
	static void register(ShopServer s) {
	}
}
