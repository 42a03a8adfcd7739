package u8;

import java.util.ArrayList;

/** A list builder: the list itself. */
public class c_2 extends ArrayList<Object> {
}
