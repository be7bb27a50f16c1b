/*
 * Splits uploaded Excel data into saved detail-file chunks for one fill task, then marks the
 * task's import as finished. It unpacks the compressed sheet JSON and downloads the workbook to a
 * local file. It reads every sheet named both in the JSON and in startMap through one shared
 * EasyExcel listener. The listener copies each row's configured column range and saves a chunk
 * whenever filemaxnum rows have built up. After all sheets are read, the task row is flagged; for
 * the fill-task page, each sheet's fill area is rewritten with the summed row count of its detail
 * files.
 */
package kd.sihc.soehrr.formplugin.web.largedetail;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.read.builder.ExcelReaderBuilder;
import com.alibaba.excel.read.listener.ReadListener;
import com.alibaba.excel.read.metadata.holder.ReadSheetHolder;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.business.application.report.ReportExportExcelService;
import kd.sihc.soehrr.business.domain.largedetail.LargeDetailRptService;
import kd.sihc.soehrr.business.domain.report.ReportService;
import kd.sihc.soehrr.business.external.SystemParamExternalService;

public class SaveExcelDataTask extends AbstractTask {

	private static final Log LOGGER = LogFactory.getLog(SaveExcelDataTask.class);

	private static final ReportExportExcelService REPORT_EXPORT_EXCEL_SERVICE = ServiceFactory.getService(ReportExportExcelService.class);

	private static final LargeDetailRptService LARGEDETAILRPTSERVICE = new LargeDetailRptService();

	private static final ReportService REPORTSERVICE = ServiceFactory.getService(ReportService.class);

	private static final SystemParamExternalService SYSTEM_PARAM_EXTERNAL_SERVICE = ServiceFactory.getService(SystemParamExternalService.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

		String filltaskid = (String) map.get("filltaskid");

		String pageNumebr = (String) map.get("pageNumebr");

		String serverUrl = (String) map.get("serverUrl");

		String json = (String) map.get("json");

		Map<String, Integer> startMap = (Map<String, Integer>) map.get("startMap");

		Map<String, Integer> endMap = (Map<String, Integer>) map.get("endMap");

		Map<String, Integer> startRowMap = (Map<String, Integer>) map.get("startRowMap");

		File tempfile = null;
		try {
			// With no JSON payload the method returns at once, so neither the import flag nor the
			// fill areas are touched.
			if (HRStringUtils.isEmpty(json)) {
				return;
			}

			//下载服务器文件到本地
			String localPath = REPORT_EXPORT_EXCEL_SERVICE.downloadFile(serverUrl);
			tempfile = new File(REPORT_EXPORT_EXCEL_SERVICE.checkUrl("tempfile", localPath));

			JSONObject spreadJson = JSONObject.parseObject(GzipTools.uncompressJson(json));
			JSONObject sheets = spreadJson.getJSONObject("sheets");
			// allowMaxRow is added to each sheet's start row to set how many leading rows are
			// skipped as header, and filemaxnum sets the chunk size for saves.
			Integer allowMaxRow = SYSTEM_PARAM_EXTERNAL_SERVICE.getAllowMaxRow();
			Integer filemaxnum = SYSTEM_PARAM_EXTERNAL_SERVICE.getFilemaxnum();
			// One listener instance serves every sheet read below, so its buffers carry state from
			// sheet to sheet unless doAfterAllAnalysed resets them.
			ExcelReaderBuilder read = EasyExcel.read(tempfile, new ReadListener<Object>() {
				// bufferedCount counts rows buffered since the last save; result maps a sheet name to the
				// buffered rows handed to the save call.
				int bufferedCount = 0;

				Map<String, List<String[]>> result = Maps.newHashMapWithExpectedSize(16);

				List<String[]> rowVals = Lists.newArrayListWithCapacity(16);

				@Override
				public void invoke(Object row, AnalysisContext analysisContext) {
					Integer rowIndex = analysisContext.readRowHolder().getRowIndex();
					ReadSheetHolder readSheetHolder = analysisContext.readSheetHolder();
					String sheetNum = readSheetHolder.getSheetName();

					Integer totalRowNumber = readSheetHolder.getApproximateTotalRowNumber();
					// Unboxing fails if the sheet has no entry, but the sheet loop only reads
					// sheets present in startMap.
					int startCol = startMap.get(sheetNum);
					int endCol = endMap.get(sheetNum);

					// Rows that are not maps are ignored; map rows are keyed by zero-based column
					// index.
					if (row instanceof Map) {
						List<String> valList = Lists.newArrayListWithCapacity(16);
						Map<Integer, Object> rowMap = (Map<Integer, Object>) row;
						// The range is inclusive: startCol 2 and endCol 5 give four values per
						// row, with empty cells kept as null so column positions stay aligned.
						for (int col = startCol; col <= endCol; col++) {
							Object val = rowMap.get(col);
							if (HRObjectUtils.isEmpty(val)) {
								valList.add(null);
							} else {
								valList.add(String.valueOf(val));
							}
						}
						rowVals.add(valList.toArray(new String[0]));
						bufferedCount++;
						//达到文件最大行数时保存一次
						if (bufferedCount > (filemaxnum - 1)) {
							result.put(sheetNum, rowVals);
							//保存数据
							LARGEDETAILRPTSERVICE.saveDetFileForParseExcel(Long.parseLong(filltaskid), result, pageNumebr);
							bufferedCount = 0;
							result = Maps.newHashMapWithExpectedSize(16);
							rowVals = Lists.newArrayListWithCapacity(16);
						} else if (rowIndex.equals(totalRowNumber - 1)) {
							//最后一行
						}
					}
				}

				@Override
				public void doAfterAllAnalysed(AnalysisContext analysisContext) {
					// EasyExcel calls this after each doReadSync sheet read, so it flushes the
					// final partial chunk under the current sheet name.
					ReadSheetHolder readSheetHolder = analysisContext.readSheetHolder();
					String sheetNum = readSheetHolder.getSheetName();
					if (!rowVals.isEmpty()) {
						result.put(sheetNum, rowVals);
						//保存数据
						LARGEDETAILRPTSERVICE.saveDetFileForParseExcel(Long.parseLong(filltaskid), result, pageNumebr);
					}
					// Resetting here keeps leftover rows from one sheet from being saved under the
					// next sheet's name.
					this.bufferedCount = 0;
					this.result = Maps.newHashMapWithExpectedSize(16);
					this.rowVals = Lists.newArrayListWithCapacity(16);
				}

				@Override
				public boolean hasNext(AnalysisContext context) {

					return true;
				}
			});

			for (String sheetNum : sheets.keySet()) {
				if (!startMap.containsKey(sheetNum)) {
					continue;
				}

				int startCol = startMap.get(sheetNum);
				int endCol = endMap.get(sheetNum);

				// Rows before startRow plus allowMaxRow are treated as header and never reach
				// invoke: a start row of 3 with allowMaxRow 2 skips the first 5 rows.
				read.sheet(sheetNum).headRowNumber(startRowMap.get(sheetNum) + allowMaxRow).doReadSync();
			}

			// 标记导入完成
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pageNumebr);
			QFilter idFilter = new QFilter("id", "=", Long.parseLong(filltaskid));
			// The full task is loaded rather than queried by one field because its entryentity
			// rows are read below.
			DynamicObject task = serviceHelper.loadDynamicObject(idFilter);
			task.set("isimportsuccess", true);
			serviceHelper.saveOne(task);

			//更新填报任务多sheet合并填充区域
			if (HRStringUtils.equals("soehrr_filltask", pageNumebr)) {
				//处理Excel页签与明细文件关系
				DynamicObjectCollection entryEntity = task.getDynamicObjectCollection("entryentity");
				// Only entries whose contenttype is "0" are grouped, keyed by rpttplnum, which is
				// then matched against the fill-area sheet keys.
				Map<String, List<DynamicObject>> detilFiles = entryEntity.stream().filter(entry -> entry.getString("contenttype").equals("0"))
						.collect(Collectors.groupingBy(entry -> entry.getString("rpttplnum")));

				Map<String, String> fillAreaMap = REPORTSERVICE.queryFillArea(Long.parseLong(filltaskid), new ArrayList<>(sheets.keySet()));

				for (Map.Entry<String, List<DynamicObject>> fileEntry : detilFiles.entrySet()) {
					String sheetNum = fileEntry.getKey();
					List<DynamicObject> files = fileEntry.getValue();

					int total = 0;
					for (DynamicObject file : files) {
						total += file.getInt("totalnum");
					}

					if (fillAreaMap.containsKey(sheetNum)) {
						String area = fillAreaMap.get(sheetNum);
						String[] areaArr = area.split(":");
						// Only the third colon-separated part is replaced: an area "A:B:10:D" with
						// files totalling 250 rows becomes "A:B:250:D". The area must have at
						// least four parts.
						String newArea = areaArr[0] + ":" + areaArr[1] + ":" + total + ":" + areaArr[3];
						ReportService.ins().updateFillAreaWhenFillTask(newArea, Long.valueOf(Long.parseLong(filltaskid)), sheetNum);
					}
				}
			}

		} catch (Exception exception) {

			LOGGER.error("ImportExcelPlugin.click start error", exception);

			// 标记导入完成
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(pageNumebr);
			QFilter idFilter = new QFilter("id", "=", Long.parseLong(filltaskid));
			// Only the isimportsuccess field is queried here, and it is set true, so the task is no
			// longer blocked as importing; the job then fails with the error.
			DynamicObject task = serviceHelper.queryOne("isimportsuccess",idFilter);
			task.set("isimportsuccess", true);
			serviceHelper.saveOne(task);
			throw new KDBizException(exception, BosErrorCode.bOS, ResManager.loadKDString("后台导入数据失败，请重新导入。", "SaveExcelDataTask_0", "sihc-soehrr-formplugin"));
		} finally {
			// 删除下载到本地的临时文件
			if (tempfile != null) {
				tempfile.delete();
			}
		}

	}

}
