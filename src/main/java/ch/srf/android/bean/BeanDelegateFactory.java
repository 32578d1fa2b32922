package ch.srf.android.bean;

import android.content.Context;

/**
 * A bean factory whose default creation is the one the bean context would do without a factory:
 * the class of the bean declaration that names this factory, with its awareness and properties
 * (see {@link BeanContext}). Subclasses override create() and call super.create() where they want
 * that default.
 */
public class BeanDelegateFactory<T> implements BeanContext.BeanFactory<T> {

    private BeanContext.BeanFactory<T> delegate;

    /**
     * Set by the bean context just before it asks this factory for a bean.
     */
    void setDelegate(BeanContext.BeanFactory<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public T create(BeanContext beanContext, Context context) {
        if (delegate == null) {
            throw new IllegalStateException("no bean declaration to create by default");
        }
        return delegate.create(beanContext, context);
    }
}
