package kd.fi.fcc.common.utils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 前置依赖循环判断
 */
public class HasCycleUtils {

    /**
     * 从id出发沿前置列表查找，能回到id时返回true
     *
     * @param id  起点
     * @param map id -> 前置id列表
     */
    public static Boolean hasCycle(Long id, Map<Long, List<Long>> map) {
        Deque<Long> stack = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        stack.push(id);
        while (!stack.isEmpty()) {
            List<Long> preIds = map.get(stack.pop());
            if (preIds == null) {
                continue;
            }
            for (Long preId : preIds) {
                if (id.equals(preId)) {
                    return true;
                }
                // A cycle that does not pass through id is walked only once.
                if (preId != null && visited.add(preId)) {
                    stack.push(preId);
                }
            }
        }
        return false;
    }
}
