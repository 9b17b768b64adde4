// Stand-in for sequence-layout's SequenceAdapter: the items of a SequenceLayout and how each fills its step.
package com.transferwise.sequencelayout;

public abstract class SequenceAdapter<T> {

    public abstract int getCount();

    public abstract T getItem(int position);

    public abstract void bindView(SequenceStep step, T item);
}
