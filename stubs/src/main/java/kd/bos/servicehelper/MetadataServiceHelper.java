package kd.bos.servicehelper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Store;

/**
 * Stand-in for the host platform: entity types, read from the metadata files.
 */
public class MetadataServiceHelper {

    public static DynamicObjectType getDataEntityType(String entity) {
        return Store.type(entity);
    }
}
