import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

//The list class allows you to store an object
//that other members of the app can use to identify
//the contents of the list
public final class TaggedList extends List {

    /*custom data*/
    public Object tag;
    /*data members*/
    public Vector items;

    /**
     * items runs parallel to the list: element i is the tag of list entry i.
     */
    private void initItems() {
        items = new Vector(100);
    }

    public final Object getItem(int i) {
        return items.elementAt(i);
    }

//allows setting the tag property to a list
//in its construction
    public TaggedList(String title, int mode, Object tag) {
        super(title, mode);
        this.tag = tag;
        initItems();
    }

    /**
     * A null tag keeps items aligned with the list indices.
     */
    public final int append(String label, Image image) {
        items.addElement(null);
        return super.append(label, image);
    }

//inserts an item with a tag at the top of the list
    public final void insertItem(String label, Image image, Object tag) {
        // Both inserts go to index 0, so tags and entries stay aligned.
        items.insertElementAt(tag, 0);
        super.insert(0, label, image);
    }

//Changes the image thumbnail of the item
    public final void setItemImage(Object tag, Image image) {
        // Finds the first equal tag. An unknown tag gives -1, and set then throws.
        int index = items.indexOf(tag);
        super.set(index, super.getString(index), image);
    }

    public final void removeItem(Object tag) throws Exception {
        try {
            int index = items.indexOf(tag);
            // delete runs first, so an unknown tag throws before items is changed.
            super.delete(index);
            items.removeElementAt(index);
        } catch (Exception e) {
            throw new Exception("Invalid list item tag");
	
        }
    }

    public final Object getSelectedItem() {
        return items.elementAt(getSelectedIndex());
    }

    public final String[] getItemTags() {
        String[] array = null;

        Enumeration keys = items.elements();

        int i = 0;
        array = new String[items.size()];

        while (keys.hasMoreElements()) {
            String text = (String) keys.nextElement();
            array[i++] = text;
        } //while

        return array;
    }

}
