// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The properties of a type, in the order they were added. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
}
