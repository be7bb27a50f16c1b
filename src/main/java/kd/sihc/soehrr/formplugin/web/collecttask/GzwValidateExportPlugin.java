/*
 * Reworks an exported entry file after the export finishes. It reopens the file as an .xlsx
 * workbook, sets the widths of the first four columns of the first sheet, turns on wrapping for
 * cell D1 and drops its fixed row height. It then writes the workbook back over the same file. Any
 * failure is logged and not rethrown, so the export itself goes on.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import kd.bos.form.plugin.AfterExportEntryEvent;
import kd.bos.form.plugin.IExportEntryPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class GzwValidateExportPlugin implements IExportEntryPlugin {


    /**
     * POI measures column width in 1/256 of a character, so WIDTHSIZE times n is about n
     * characters wide.
     */
    private final static int WIDTHSIZE = 256;
    private final static  int INT_TEN =10;
    private final static  int INT_ONEHUNDREDFORTY =0x8C;
    private static final Log LOG = LogFactory.getLog(FillTaskPlugin.class);

    @Override
    public void afterExportEntry(AfterExportEntryEvent afterExportEntryEvent) {
        File file = afterExportEntryEvent.getFile();
        FileInputStream fis = null;
        // 加载需要导出的文件
        try
        {
            fis = new FileInputStream(file);
            Workbook workbook = new XSSFWorkbook(fis);
            Sheet sheet = workbook.getSheetAt(0);
            //根据指定宽度设置列宽
            sheet.setColumnWidth(0, 40*WIDTHSIZE);
            sheet.setColumnWidth(1, WIDTHSIZE*INT_TEN);
            sheet.setColumnWidth(2, WIDTHSIZE*INT_TEN);
            // Column D is the widest at about 140 characters, against 40 for A and 10 each for B
            // and C.
            sheet.setColumnWidth(3, WIDTHSIZE*INT_ONEHUNDREDFORTY);

            //	调整D列的换行方式，使内容不会被隐藏
            Row row = sheet.getRow(0);
            Cell cell = row.getCell(3);//获取D列单元格
            // This style object can be shared by other cells, so turning on wrap here may change
            // them too.
            CellStyle wrapStyle = cell.getCellStyle();
            wrapStyle.setWrapText(true);//设置换行
            cell.setCellStyle(wrapStyle);
            row.setHeight((short) -1);//根据内容自动设置行高
            // The workbook read the whole input stream when it was built, so the same file can now
            // be overwritten.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                workbook.write(fos);
            }
        }catch (Exception e) {
            LOG.error(
                    String.format("%s error: ", "GzwValidateExportPlugin.afterExportEntry"),
                    e);
        } finally {
            // 处理完成后关闭资源
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    LOG.error(String.format("%s safeClose error: ",
                            "GzwValidateExportPlugin.afterExportEntry"), e);
                }
            }
        }
    }
}
