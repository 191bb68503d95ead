/*
 * Binds any list of beans to rows by reflection: for each row it inflates the given layout and
 * puts a chosen field of the bean into each mapped TextView. The map pairs a view id with a field
 * name. getView inflates a new row on every call and ignores convertView.
 */
package com.ralvomex.Type;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class BeanAdapter<T> extends BaseAdapter
{
    private Context context;
    private int layoutResId;
    private List<T> mData; // 数据List
    private Map<Integer, String> viewIdPropPair;

    private LayoutInflater inflater;

    public BeanAdapter(Context context, int layoutResId, List<T> beans, Map<Integer, String> viewIdPropPair) {
        this.context = context;
        this.layoutResId = layoutResId;
        this.mData = beans;
        this.viewIdPropPair = viewIdPropPair;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.mData.size();
    }

    @Override
    public Object getItem(int position) {
        return this.mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //正常写法应该是加载布局，然后绑定view对象，这里完全可以从的通用化，不需要框架自己去生成控件，让用户直接传view资源id
        View layout = inflater.inflate(this.layoutResId, null);
        try {
            //mData里的每个item的对象，也就是一个实体bean
            T bean = this.mData.get(position);

            //这里不用循环数字，直接通过map取id和propName
            for (Map.Entry<Integer, String> entry : this.viewIdPropPair.entrySet()) {
                // Every mapped id must be a TextView in the layout; any other view type fails the
                // cast inside the try.
                TextView textView = layout.findViewById(entry.getKey());
                // String.valueOf turns a null field into the text "null" instead of failing.
                textView.setText(String.valueOf(getBeanProperty(bean, entry.getValue())));
            }
        } catch (Exception e) {
            // A missing field or any binding error is rethrown unchecked, which stops the list
            // from drawing.
            throw new RuntimeException("Adapter绑定bean属性异常", e);
        }
        return layout;
    }

    private Object getBeanProperty(T bean, String propertyName) throws NoSuchFieldException, IllegalAccessException {
        // getDeclaredField searches only the bean's own class, so a field inherited from a
        // superclass throws NoSuchFieldException.
        Field field = bean.getClass().getDeclaredField(propertyName);
        field.setAccessible(true);
        return field.get(bean);
    }
}
