// Stand-in for IndexableRecyclerView's IndexableEntity (not served by any registry): an item of
// an indexed list; getFieldIndexBy() is the text it is sorted and grouped by (its first letter).
package me.yokeyword.indexablerv;

public interface IndexableEntity {
    String getFieldIndexBy();

    void setFieldIndexBy(String indexField);

    void setFieldPinyinIndexBy(String pinyin);
}
