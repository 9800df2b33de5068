package shopstub;

/** Stand-in for the shop backend: the commands of delivery addresses, regions and invoices. */
final class Address {
	static void register(ShopServer s) {
	}
}
