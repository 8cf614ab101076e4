package galnotia.yemoney.network;

// The ScrollEndListener class: asks for more when the user scrolls to the end of the list,
// as ScrollListener does, with onLoadMore to be written by the screen.
public abstract class ScrollEndListener extends ScrollListener {

	public ScrollEndListener() {
	}

	@Override
	public abstract void onLoadMore(int page, int totalItemsCount);

}
