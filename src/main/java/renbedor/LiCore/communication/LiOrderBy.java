/*
 * Collects order-by pairs of field name and sort text in the order they are added, in a public
 * list that callers read directly.
 */
package renbedor.LiCore.communication;

import renbedor.LiCore.LiField;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LiOrderBy {

    public List<NameValuePair> list = new ArrayList<NameValuePair>();

    public LiOrderBy() {
    }



    public void add(LiField lifield,String sort){
        list.add(new BasicNameValuePair(lifield.toString(), sort));
    }


}
