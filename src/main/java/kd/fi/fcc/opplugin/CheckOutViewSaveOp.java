/*
 * Saves check-out view schemes and mirrors each saved view's organization tree into the
 * organization platform's view dimension. For each view, beginOperationTransaction first saves or
 * updates the record in a new transaction. In a nested new transaction it then registers the view
 * scheme, adds the root node, and adds, re-parents or deletes structure rows from node lists
 * passed as operation variables. Before the save, an enabled view's leaf orgs are stored as JSON
 * in an operation variable, and endOperationTransaction reads them back to start flows only for
 * orgs the save added. The local accounting-system cache is cleared after each view and again
 * after the operation.
 */
package kd.fi.fcc.opplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.ViewSchemaParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.bd.accsyscache.AccSysModelCacheService;
import kd.fi.fcc.common.utils.CheckOutViewUtil;
import kd.fi.fcc.opplugin.validator.CheckOutViewSaveValidator;

public class CheckOutViewSaveOp extends AbstractOperationServicePlugIn {
		private static Log logger = LogFactory.getLog(AbstractOperationServicePlugIn.class);

		    @Override
		    public void onAddValidators(AddValidatorsEventArgs e) {
		    	e.addValidator(new CheckOutViewSaveValidator());
		    }
		    
		    @Override
		    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		        super.beforeExecuteOperationTransaction(e);
		    }
		    
		    @Override
		    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		        super.beginOperationTransaction(e);
		        // The three node lists are read once and applied to every entity in the batch:
		        // rootnode is a JSON list of root org id and parent id, savenode a JSON object
		        // from org id to parent id, and deletenode a JSON list of org ids, all held as
		        // strings.
		        String deletenode = getOption().getVariableValue("deletenode", null);
		        String rootnode = getOption().getVariableValue("rootnode", null);
		        String savenode = getOption().getVariableValue("savenode", null);
		        
		        for (DynamicObject dataEntity : e.getDataEntities()) {
		        	long baseId = dataEntity.getLong("id");
		        	String enable = dataEntity.getString("enable");
		        	// 获取保存前视图下的组织
		        	if ("1".equals(enable)) {
		        		// The leaf orgs are snapshotted before the save so endOperationTransaction
		        		// can diff them against the saved tree. The snapshot is keyed by the view
		        		// id; a new view's, first keyed by 0, is keyed again by its id once saved.
		        		List<Long> orgIdsByOldView = CheckOutViewUtil.getAllLeaveOrgs(baseId);
			        	// 将保存前的组织ID集合转换成json串
			        	String orgIdsByOldViewString = JSON.toJSONString(orgIdsByOldView);
			        	// 在操作参数中暂存该值
			        	getOption().setVariableValue(String.valueOf(baseId), orgIdsByOldViewString);
		        	}
		        	// 获取视图方案编号
		            String viewschemanumber = dataEntity.getString("number");
		            // 事务隔离
		            try (TXHandle tx = TX.requiresNew("CheckOutViewSaveOp")) {
		            	     // A failure in the save or in the platform calls marks this
		            	     // transaction for rollback and is rethrown, so the record save is
		            	     // undone along with a failed platform sync; the finally block still
		            	     // clears the cache.
		            	     try {
		            	    	 Long pkId = 0L;
			            	    // 编辑已有视图,否则为新建
				            		if(baseId != 0) {
						            	SaveServiceHelper.update(new DynamicObject[]{dataEntity});
						            	pkId = (Long) dataEntity.getPkValue();	
				            		} else {
				            			DynamicObject[] dynamicObjects = (DynamicObject[]) SaveServiceHelper .save(new DynamicObject[] { dataEntity });
				            			// For a new view the id comes from the object returned by
				            			// save, since baseId was 0.
				            			pkId = dynamicObjects[0].getLong("id");
				            		}				      
				            		// 新建视图的保存前组织改按保存后的视图ID暂存
				            		if (getOption().containsVariable(String.valueOf(baseId))) {
				            			getOption().setVariableValue(String.valueOf(pkId), getOption().getVariableValue(String.valueOf(baseId)));
				            		}
				            		// The platform calls run in their own nested transaction in
				            		// this order: scheme, then root node, then the rest of the
				            		// structure. A failure marks the nested transaction for
				            		// rollback and is wrapped in a KDBizException, which the outer
				            		// catch also rolls back.
				            		try (TXHandle txi = TX.requiresNew("CheckOutViewSaveOp")) {
				            			try {
				            				// 依赖组织架构平台,调用保存视图方案接口
					            			addViewSchema(pkId, baseId, viewschemanumber, dataEntity.getString("name"));
					            			// 依赖组织架构平台,调用添加维度组织结构根节点接口
					            			addDutyRoot(rootnode, viewschemanumber);
					            			// 依赖组织架构平台,调用新增或删除维度组织结构数据接口
					            			saveDuty(pkId, viewschemanumber, savenode, deletenode);
				            			} catch (Exception exin) {
		                                    txi.markRollback();
		                                    logger.error(exin.getMessage(), exin);
		                                    throw new KDBizException(exin.getMessage());
				            			}
	
				            		}
		            	     } catch (Exception ex) {
		            	            //记录日志
		            	            logger.info(ex.toString());
		            	            tx.markRollback();
		            	            throw ex;
		            	     }
		            } finally {
		            	// 清除缓存
		            	clearCahce();
		            }
		        }
		    }
		    
		    @Override
		    public void endOperationTransaction(EndOperationTransactionArgs e) {
		        super.endOperationTransaction(e);
		        DynamicObject[] dataEntities = e.getDataEntities();
		        for (DynamicObject dataEntity : dataEntities) {
		        	String enable = dataEntity.getString("enable");
		        	if (!"1".equals(enable)) {
		        		continue;
		        	}
		        	// 获取视图ID
		        	long viewId = dataEntity.getLong("id");
		        	// Only a view whose snapshot was stored under this id in
		        	// beginOperationTransaction can start flows.
		        	if (!getOption().containsVariable(String.valueOf(viewId))) {
		        		continue;
		        	}
		        	// 获取当前视图下的组织
		        	List<Long> orgIdsByCurrView = CheckOutViewUtil.getAllLeaveOrgs(viewId); 
		        	// 获取保存前视图下的组织
		        	String json = getOption().getVariableValue(String.valueOf(viewId));
		        	// Example: a snapshot of [1,2,3] and a current list of [2,3,4,5] leave [4,5]
		        	// after removeAll, so flows start only for orgs 4 and 5; org 1, which left the
		        	// view, gets nothing.
		        	List<Long> orgIdsByOldView = JSON.parseArray(json, Long.class);
		        	// 当前组织减去保存前的组织，得到新加入的组织
		        	orgIdsByCurrView.removeAll(orgIdsByOldView);
		        	// 创建该部分组织的流程实例
		        	if (orgIdsByCurrView.size() > 0) {
		        		// Skipped when nothing was added, so createFlows is never called with an
		        		// empty list.
		        		CheckOutViewUtil.createFlows(orgIdsByCurrView);
		        	}
		        }
		    }
		    
		    @Override
		    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		    	// Clears the cache once more after the whole operation, on top of the per-view
		    	// clearing in beginOperationTransaction.
		    	clearCahce();
		    }
		    
		    /**
		     * 清除本地缓存
		     */
		    private void clearCahce() {
		    	AccSysModelCacheService accSysModelCacheService = new AccSysModelCacheService();
		    	accSysModelCacheService.clear();
		    } 
		    
		    /**
		     * Turns savenode pairs into add or update requests and deletenode ids into delete
		     * requests. The failure messages the helpers leave on those requests are gathered into
		     * one KDBizException, thrown only after all three calls have been made.
		     */
		    private void saveDuty(Long pkId,String viewschemanumber,String savenode,String deletenode) {
		    	StringBuilder sb = new StringBuilder();
		    	List<OrgParam> orgParams = new ArrayList<>(10);
		    	if(StringUtils.isNotEmpty(savenode)) {
		    		@SuppressWarnings("unchecked")
					Map<String, String> saveNodeMap = (Map<String, String>) SerializationUtils.fromJsonString(savenode, Map.class);
		    		// 由组织及其上级组织构建的结构集合
		    		orgParams = constructStruc(saveNodeMap,viewschemanumber);
		    	}
		    	// The rows already stored for this view, keyed below by org id, decide whether a
		    	// saved pair is an add or an update and whether a delete is sent.
		    	DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org_structure",
						"org,parent,enable,isfreeze", 
						new QFilter("view", "=", pkId)
						.toArray());
		    	List<OrgParam> updateParam = new ArrayList<>(10);
				List<OrgParam> addParam = new ArrayList<>(10);
				Map<Long,DynamicObject> existMap = new HashMap<>(16);
				for (DynamicObject org : orgs) {
					existMap.put(org.getLong("org"), org);
				}
				Set<Long> orgIds = new HashSet<>(10);
				if(orgParams.size() > 0) {
					for (OrgParam orgP : orgParams) {
							orgIds.add(orgP.getId());		
							// An org already in the view is updated only when its parent changed,
							// and an org not in the view is added; e.g. stored 101 under 100 with
							// pairs 101→100 and 102→100 gives no update and one add, for 102.
							if(existMap.containsKey(orgP.getId())) {
								DynamicObject existObj = existMap.get(orgP.getId());
									if(orgP.getParentId() != existObj.getLong("parent")) {
										updateParam.add(orgP);
									}
							} else {
								addParam.add(orgP);
							}
					}
					// 新增维度数据
					OrgUnitServiceHelper.addDuty(addParam);
					// 更新维度数据
					OrgUnitServiceHelper.addOrUpdate(updateParam);
					// Messages are read from the request objects after the calls, relying on the
					// helpers to set success and message on them in place.
					getReslutInfo(sb, updateParam);
					getReslutInfo(sb, addParam);
				}
				if(deletenode != null) {
					@SuppressWarnings("unchecked")
					List<String> deletes = (List<String>) SerializationUtils.fromJsonString(deletenode, List.class);
					List<OrgParam> delParams = new ArrayList<>(deletes.size());
					for (String delete : deletes) {
						// An id that is also among the saved pairs is not deleted.
						if(orgIds.contains(Long.parseLong(delete))) {
							continue;
						}
						if(existMap.containsKey(Long.parseLong(delete))) {
							DynamicObject existObj = existMap.get(Long.parseLong(delete));
							// Stored rows that are disabled or frozen are left alone; an id with
							// no stored row is still sent to deleteDuty.
							if(!existObj.getBoolean("enable") || existObj.getBoolean("isfreeze")) {
								continue;
							}
						}
						OrgParam param = new OrgParam();
						param.setDuty(viewschemanumber);
						param.setId(Long.parseLong(delete));
						delParams.add(param);
					}
					// 从维度详情表中批量删除指定组织ID的数据
					OrgUnitServiceHelper.deleteDuty(delParams);
					getReslutInfo(sb, delParams);
				}
				if(sb.length() > 0) {
					// All failure messages are appended with no separator and raised together,
					// after the adds, updates and deletes have been requested.
					throw new KDBizException(sb.toString());
		    	}
		    }
		    
		    /**
		     * 获取执行结果信息
		     * @param sb
		     * @param orgPar
		     */
		    private void getReslutInfo(StringBuilder sb,List<OrgParam> orgPar) {
		    	for (OrgParam orgParam : orgPar) {
		    		if(!orgParam.isSuccess()) {
		    			sb.append(orgParam.getMsg());
		    		}
		    	}
		    }
		    
		    /**
		     * 添加维度管理
		     * @param pkId
		     * @param baseId
		     * @param viewschemanumber
		     * @param viewschemaname
		     * @throws Exception
		     */
		    private void addViewSchema(Long pkId, Long baseId,String viewschemanumber,String viewschemaname) throws Exception {
		    	ViewSchemaParam view = new ViewSchemaParam();
		    	view.setNumber(viewschemanumber);
		    	view.setName(viewschemaname);
		    	view.setViewType("10");
		    	// baseId 0 marks a new view. For an edit the scheme id is set to the saved view
		    	// id; for a new view only the custom id is set, to the id just assigned, e.g. 900
		    	// for a view first saved as 900.
		    	boolean isEdit = !baseId.equals(0L);
		    	Long newId;
		    	if(isEdit) {
		    		newId = baseId;
		    		view.setId(pkId);
		    	}else {
		    		newId = pkId;
		    	}
		    	view.setCustomId(newId);
		    	logger.info(view.getViewType());
		    	OrgApiResult result = OrgUnitServiceHelper.saveOrgViewSchema(view);
		    	if(!result.isSuccess()) {
		    		// This plain Exception is caught in beginOperationTransaction and rethrown as
		    		// a KDBizException with the same message.
		    		throw new Exception(result.getErrorMsg());
		    	}
		    }
		    
		    /**
		     * 添加维度管理根节点
		     * @param rootnode
		     * @param viewschemanumber
		     */
		    private void addDutyRoot(String rootnode,String viewschemanumber) {
		    	// rootnode is required on every save, edits included; its first element is the
		    	// root org id and its second the parent id.
		    	if(StringUtils.isEmpty(rootnode)) {
		    		throw new KDBizException("rootnode is null");
		    	}
		    	@SuppressWarnings("unchecked")
				List<String> rootnodes = (List<String>) SerializationUtils.fromJsonString(rootnode, List.class);
		    	OrgParam param = new OrgParam();
		    	param.setId(Long.parseLong(rootnodes.get(0)));
		    	param.setDuty(viewschemanumber);
		    	String parentId = rootnodes.get(1);
		    	// An empty parent string becomes 0, so ["100",""] gives root 100 with parent 0.
		    	param.setParentId(parentId.equals("") ? 0 : Long.parseLong(parentId));
		    	OrgUnitServiceHelper.addDutyRoot(param);
		    	if(!param.isSuccess()) {
		    		throw new KDBizException(param.getMsg());
		    	}
		    }
		    
		    /**
		     * 构建组织结构
		     * @param saveNodeMap
		     * @param viewschemanumber
		     * @return
		     */
		    private List<OrgParam> constructStruc(Map<String, String> saveNodeMap,String viewschemanumber){
		    	List<OrgParam> orgParams = new ArrayList<>(10);
		    	for (Map.Entry<String, String> entry : saveNodeMap.entrySet()) {
		    		String idStr = entry.getKey();
		    		String parentIdStr = entry.getValue();
		    		// Entries with an empty id or parent, or with either equal to 0, are dropped,
		    		// so {"101":"100","102":"","103":"0"} yields one request placing 101 under
		    		// 100; a non-numeric string makes parseLong throw.
		    		if(StringUtils.isEmpty(idStr) || StringUtils.isEmpty(parentIdStr)) {
		    			continue;
		    		}
		    		long id = Long.parseLong(entry.getKey());
					long parentId = Long.parseLong(entry.getValue());
					if(id == 0 || parentId == 0) {
		    			continue;
		    		}
					OrgParam param = new OrgParam();
					param.setId(id);
			    	param.setDuty(viewschemanumber);
			    	param.setParentId(parentId);
			    	orgParams.add(param);
				}
		    	return orgParams;
		    }

}
