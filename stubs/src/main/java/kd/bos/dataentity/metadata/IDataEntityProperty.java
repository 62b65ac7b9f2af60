// Stand-in of the host platform (kd.bos), written from what the project calls.
package kd.bos.dataentity.metadata;

/** A property of an entity type, known by its name. */
public interface IDataEntityProperty {
    String getName();
}
