package shopstub;

/** Stand-in for the shop backend: the commands of cart, order submission and payment. */
final class CartPay {
	static void register(ShopServer s) {
	}
}
