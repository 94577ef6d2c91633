// Stand-in for kSOAP2's SoapObject (short name org.ksoap2.a.h): an element with a namespace, a name and
// named properties in order; a property is a String or a nested h.
package org.ksoap2.a;

import java.util.ArrayList;
import java.util.List;

public class h {
    final String namespace;
    final String name;
    final List<String> names = new ArrayList<String>();
    final List<Object> values = new ArrayList<Object>();

    public h(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public h b(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    public int l_() {
        return values.size();
    }

    public Object a_(int index) {
        return values.get(index);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name).append('{');
        for (int i = 0; i < names.size(); i++) {
            text.append(names.get(i)).append('=').append(values.get(i)).append("; ");
        }
        return text.append('}').toString();
    }
}
