// Stand-in for the host platform (no registry serves it): reads entity metadata from the data file.
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.HostData;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {

    /** Null when the data file has no metadata for that id. */
    public static EntityMetadata readMeta(String id, MetaCategory category) {
        JSONObject metadata = HostData.get().getMetadata(id);
        return metadata == null ? null
            : JSON.parseObject(metadata.toJSONString(), EntityMetadata.class, Feature.SupportNonPublicField);
    }
}
