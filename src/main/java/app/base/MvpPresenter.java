package app.base;

public interface MvpPresenter {

    /**
     * Base views call this once their view or activity is ready.
     */
    void attachView(Object view);

    void detachView();
}
