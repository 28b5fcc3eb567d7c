/*
 * Declares the app's mapper with only a no-argument constructor that calls the
 * MergedDataBinderMapper constructor and registers nothing further.
 */
package androidx.databinding;

/**
 * The app's own binder mapper, which DataBindingUtil loads by this name (an Android build with data
 * binding generates it). The app has no data-binding layouts of its own, so it adds no mapper: every
 * lookup answers as MergedDataBinderMapper does with none (no binding, layout id 0).
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    public DataBinderMapperImpl() {
        super();
    }
}
