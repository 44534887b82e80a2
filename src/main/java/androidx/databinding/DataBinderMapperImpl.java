/*
 * Registers the com.app.fotogis binding mapper with the merged data binding mapper.
 */
package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.app.fotogis.DataBinderMapperImpl());
  }
}
