/*
 * Holds the cached settings of one sheet and the pending operation on each, so a save can act on
 * them together. load keeps a saved setting unmarked, add marks a new one, update and remove only
 * re-mark settings already held, and the getters filter by that mark.
 */
package kd.sdk.sihc.soehrr.common.report.invoker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.id.ID;
import kd.sdk.sihc.soehrr.common.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;

/**
 * @description 工作表的报表配置缓存，记录待新增、修改、删除的配置，保存时统一提交
 */
public class CacheObjInvoker implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<ReportCacheDto> cacheDtos = new ArrayList<>();

    /**
     * 载入已保存的配置
     */
    public void load(ReportCacheDto dto) {
        cacheDtos.add(dto);
    }

    /**
     * 新增配置，新配置即分配主键，重复提交时覆盖同一条数据
     */
    public void add(ReportCacheDto dto) {
        // A dto that already has an id keeps it, so adding it again still points at the same
        // record.
        if (dto.getId() == 0L) {
            dto.setId(ID.genLongId());
        }
        dto.setOperate(OperateEnum.ADD);
        cacheDtos.add(dto);
    }

    /**
     * 修改配置：已保存的配置记为待修改
     */
    public void update(ReportCacheDto dto) {
        // Only unmarked settings become UPDATE; an ADD stays ADD so it is still inserted, and a
        // DELETE is not revived.
        if (dto.getOperate() == null) {
            dto.setOperate(OperateEnum.UPDATE);
        }
    }

    /**
     * 删除配置：记为待删除（新增后已提交过的也一并删除）
     */
    public void remove(ReportCacheDto dto) {
        // The dto stays in the list so a save can still see it through getAll.
        dto.setOperate(OperateEnum.DELETE);
    }

    public List<ReportCacheDto> getAllEnable() {
        // Keeps unmarked, ADD and UPDATE settings, in list order.
        return cacheDtos.stream().filter(dto -> dto.getOperate() != OperateEnum.DELETE).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    public <T extends ReportCacheDto> List<T> getAllEnableByEntityId(String entityId) {
        // The cast is unchecked: T must match the class stored under entityId, and entityId must
        // not be null.
        return (List<T>) getAllEnable().stream().filter(dto -> entityId.equals(dto.getEntityId())).collect(Collectors.toList());
    }

    /**
     * 全部配置，含待删除的
     */
    public List<ReportCacheDto> getAll() {
        return cacheDtos;
    }
}
