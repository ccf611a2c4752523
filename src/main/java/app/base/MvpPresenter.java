/*
 * Defines how a view is bound to a presenter and later released.
 */
package app.base;

public interface MvpPresenter<V extends MvpView> {

    void attachView(V view);

    void detachView();
}
