/*
 * Validates checkout task records before they are saved, gathering every problem found for one
 * record into a single buffer and reporting it as one error. The schedule and duplicate-service
 * checks run for each record. The predecessor-cycle and task-set consistency checks run only when
 * those first checks found nothing. The entry collection "entryentity" is read separately by each
 * helper. getServiceMap turns it into a service-to-predecessors map, which checkIsHasCycle hands
 * to HasCycleUtils for each entry's service.
 */
package kd.fi.fcc.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.common.utils.HasCycleUtils;

public class CheckoutTaskSaveValidator extends AbstractValidator {

	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			// A fresh buffer per record keeps one record's messages out of another's error.
			StringBuilder errorMsg = new StringBuilder();
			// 计划起始时间判断
			checkStartTime(dataEntity, errorMsg);
			// 结账集成服务重复
			checkRepeatService(dataEntity, errorMsg);
			// 前置依赖循环依赖关系验证
			if (StringUtils.isBlank(errorMsg)) {
				//是否存在循环依赖关系
				Map<Long, List<Long>> serviceMap = getServiceMap(dataEntity);
				// getServiceMap returns null when there are no entries, and checkIsHasCycle then
				// does nothing.
				checkIsHasCycle(dataEntity, serviceMap, errorMsg);
				//验证匹配虚拟任务集
				checkChildTaskColumns(dataEntity, errorMsg);
			}
			// All appended lines become a single Error message, so one record yields at most one
			// entry in the result.
			if (errorMsg.length() > 0) {
				this.addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
			}
		}
	}

	/**
	 * 计划起始时间判断
	 */
	private void checkStartTime(ExtendedDataEntity dataEntity, StringBuilder errorMsg) {
		Integer startDate = (Integer) dataEntity.getValue("startdate");
		Object startTime = dataEntity.getValue("starttime");
		Integer endDate = (Integer) dataEntity.getValue("enddate");
		Object endTime = dataEntity.getValue("endtime");
		// Milliseconds in one day, used to turn a day offset into a time value comparable with the
		// seconds-of-day fields.
		final Long dayMillis = 1000L * 60 * 60 * 24;
		startDate = null != startDate ? startDate : 0;
		Long startTimeMillis = dayMillis * startDate;
		// A value of -1 means no time was set, so only the day offset counts; e.g. startdate 1
		// with starttime 3600 gives 86,400,000 + 3,600,000 = 90,000,000.
		if (startTime instanceof Integer && (int) startTime != -1) {
			startTimeMillis = startTimeMillis + (int) startTime * 1000L;
		}
		endDate = null != endDate ? endDate : 0;
		Long endTimeMillis = dayMillis * endDate;
		if (endTime instanceof Integer && (int) endTime != -1) {
			endTimeMillis = endTimeMillis + (int) endTime * 1000L;
		}
		// Dates are compared first, and times only when the dates are in order. Equal dates with a
		// later start time produce the time message, not the date message.
		if (startDate > endDate) {
			errorMsg.append(
					String.format(ResManager.loadKDString("计划开始日期应早于计划结束日期，请检查修改。\n", "CheckoutTaskSaveValidator_8", "fi-fcc-opplugin")));
		} else if (startTimeMillis > endTimeMillis) {
			errorMsg.append(
					String.format(ResManager.loadKDString("计划开始时间应早于计划结束时间，请检查修改。\n", "CheckoutTaskSaveValidator_9", "fi-fcc-opplugin")));
		}
	}

	/**
	 * 结账集成服务重复
	 */
	private void checkRepeatService(ExtendedDataEntity dataEntity, StringBuilder errorMsg) {
		List<Long> serviceIdList = new ArrayList<>();
		DynamicObjectCollection serviceEntries = (DynamicObjectCollection) dataEntity.getValue("entryentity");
		if (null == serviceEntries || serviceEntries.size() == 0) {
			return;
		}
		for (DynamicObject serviceEntry : serviceEntries) {
			DynamicObject service = (DynamicObject) serviceEntry.get("service");
			if (null == service) {
				continue;
			}
			Long serviceId = service.getLong("id");
			String serviceName = service.getString("name");
			// Each repeat is reported, so a service listed three times yields two messages.
			if (serviceIdList.contains(serviceId)) {
				errorMsg.append(String.format(ResManager.loadKDString("结账集成服务”%s“重复，请检查修改。\n", "CheckoutTaskSaveValidator_10", "fi-fcc-opplugin"), serviceName));
			}
			serviceIdList.add(serviceId);
		}
	}

	/**
	 * 组成map<当前服务ID,当前服务的前置服务列表>
	 */
	private Map<Long, List<Long>> getServiceMap(ExtendedDataEntity dataEntity) {
		Map<Long, List<Long>> servicesMap = new HashMap<>(2);
		DynamicObjectCollection serviceEntries = (DynamicObjectCollection) dataEntity.getValue("entryentity");
		if (null == serviceEntries || serviceEntries.size() == 0) {
			// Null, not an empty map, signals "no entries" to checkIsHasCycle.
			return null;
		}
		for (DynamicObject serviceEntry : serviceEntries) {
			List<Long> preIdList = new ArrayList<>(2);
			MulBasedataDynamicObjectCollection preServices = (MulBasedataDynamicObjectCollection) serviceEntry.get("preservice");
			DynamicObject service = (DynamicObject) serviceEntry.get("service");
			// Entries without a service or predecessor field are left out of the graph. Duplicate
			// service ids would overwrite each other via put, but this only runs after
			// checkRepeatService found none.
			if (null == service || null == preServices) {
				continue;
			}
			Long serviceId = service.getLong("id");
			for (DynamicObject preService : preServices) {
				// Predecessor ids come from the multi-basedata row's "fbasedataid_id" field.
				preIdList.add(preService.getLong("fbasedataid_id"));
			}
			servicesMap.put(serviceId, preIdList);
		}
		return servicesMap;
	}

	/**
	 * 是否存在循环依赖关系
	 */
	private void checkIsHasCycle(ExtendedDataEntity dataEntity, Map<Long, List<Long>> serviceMap, StringBuilder errorMsg) {
		if (null == serviceMap) {
			return;
		}
		DynamicObjectCollection serviceEntries = (DynamicObjectCollection) dataEntity.getValue("entryentity");
		// The collection is non-null here, because serviceMap is only non-null when entries exist.
		for (DynamicObject serviceEntry : serviceEntries) {
			DynamicObject service = (DynamicObject) serviceEntry.get("service");
			if (null == service) {
				continue;
			}
			Long id = service.getLong("id");
			String name = service.getString("name");
			// Every entry's service is tested as a start point, so one message is added per entry
			// that HasCycleUtils reports.
			Boolean hasCycle = HasCycleUtils.hasCycle(id, serviceMap);
			if (hasCycle) {
				errorMsg.append(String.format(ResManager.loadKDString("结账集成服务”%s“与前置集成服务存在循环依赖，请检查修改。\n", "CheckoutTaskSaveValidator_11", "fi-fcc-opplugin"), name));
			}
		}
	}
	
	/**
	 * 验证匹配虚拟任务集
	 */
	private void checkChildTaskColumns(ExtendedDataEntity dataEntity, StringBuilder errorMsg) {
		//子任务，才做校验
		String taskType = (String)dataEntity.getValue("tasktype");
		// Only the task-set type is skipped; any other type, including null, is validated.
		if(StringUtils.equals(taskType, TaskTypeEnum.TASK_SET.getType())) {
			return;
		}
		//校验虚拟任务集是否为空
		DynamicObject virtualTask = (DynamicObject)dataEntity.getValue("virtualtask");
		if(null == virtualTask) {
			errorMsg.append(String.format(ResManager.loadKDString("子任务的任务集不可为空，请检查修改。\n", "CheckoutTaskSaveValidator_12", "fi-fcc-opplugin")));
			// Returning here avoids reading group and business system from a missing task set.
			return ;
		}
		//存在时比较一致性
		Long pGroupId = virtualTask.getLong("group.id");
		Long pBizSystemId = virtualTask.getLong("bizsystem.id");
        DynamicObject group = (DynamicObject)dataEntity.getValue("group");
        DynamicObject bizSystem = (DynamicObject)dataEntity.getValue("bizsystem");
        Long groupId = group==null?null:group.getLong("id");
        Long bizSystemId = bizSystem==null?null:bizSystem.getLong("id");
        // Null-safe equality: the two sides match when both are null, or when both hold equal ids.
        boolean isEqualsGroup = pGroupId==null?groupId == null:pGroupId.equals(groupId);
        boolean isEqualsBizSystem = pBizSystemId==null?bizSystemId ==  null:pBizSystemId.equals(bizSystemId);
		// Both mismatch messages can be appended for the same record.
		if(!isEqualsGroup) {
			errorMsg.append(
					String.format(ResManager.loadKDString("当前任务的来源系统与所属任务集的来源系统不一致，请检查修改。\n", "CheckoutTaskSaveValidator_13", "fi-fcc-opplugin")));
		}
		if(!isEqualsBizSystem) {
			errorMsg.append(
					String.format(ResManager.loadKDString("当前任务的业务应用与所属任务集的业务应用不一致，请检查修改。\n", "CheckoutTaskSaveValidator_14", "fi-fcc-opplugin")));
		}
	}
}
