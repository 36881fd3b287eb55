/*
 * Tests ExibeRelThread through each of its entry points against the in-memory H2 database that
 * Exemplo.preparaBanco fills once per class. Each test configures a thread with one exibe or gerar
 * call, then runs it with start, passing a progress bar or null. It then checks the report's text
 * in one of three places: the written .jrprint file, the viewer window, or a PDF. Tests share the
 * database, the relatorio.jrprint file that is deleted before each test, and the Swing windows
 * that are disposed after each test. Helpers poll for a showing window, search its component tree
 * and read the viewer's report by reflection.
 */
package br.gov.pi.tce.sagres.utils;

import static br.gov.pi.tce.sagres.utils.Exemplo.CONSULTA;
import static br.gov.pi.tce.sagres.utils.Exemplo.DIR;
import static br.gov.pi.tce.sagres.utils.Exemplo.DRIVER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.gov.pi.tce.sagres.utils.objdatasource.ColecaoDataSource;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.view.JRViewer;
import net.sf.jasperreports.view.JasperViewer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ExibeRelThreadTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes, so
	 * the tables created once stay readable by every test and by every connection the thread
	 * opens.
	 */
	private static final String URL = "jdbc:h2:mem:teste;DB_CLOSE_DELAY=-1";
	private static final String REL = DIR + "relatorio";
	/**
	 * The expected order follows ORDER BY ID, since preparaBanco inserts Ana, Bruno and Carla with
	 * ids 0, 1 and 2.
	 */
	private static final List<String> NOMES = Arrays.asList("Ana", "Bruno", "Carla");

	/**
	 * Public bean with a public getter, so ColecaoDataSource exposes its nome property as a report
	 * field.
	 */
	public static class Pessoa {
		private final String nome;

		public Pessoa(String nome) {
			this.nome = nome;
		}

		public String getNome() {
			return nome;
		}
	}

	/**
	 * Runs once per class because the database outlives each test and its CREATE TABLE statements
	 * would fail a second time.
	 */
	@BeforeClass
	public static void preparaBanco() throws Exception {
		Exemplo.preparaBanco(URL);
	}

	@Before
	public void apagaJrprint() {
		// Removes the previous run's output, so a test that reads the .jrprint sees only what its
		// own thread wrote.
		new File(REL + ".jrprint").delete();
	}

	/** Fecha o que um teste que falhou deixou aberto, para não confundir o seguinte. */
	@After
	public void fechaJanelas() {
		for (Window janela : Window.getWindows()) {
			janela.dispose();
		}
	}

	@Test
	public void relatorioSimplesNoVisualizador() throws Exception {
		ExibeRelThread exibeRel = new ExibeRelThread("simples");
		exibeRel.exibeRelatorioSimples(CONSULTA, REL, new HashMap(), URL, DRIVER, "sa", "", false);
		exibeRel.start(null);
		// Waits at most 5 seconds, so the .jrprint is read after the thread has written it.
		exibeRel.join(5000);
		assertEquals(NOMES, textos((JasperPrint) JRLoader.loadObject(new File(REL + ".jrprint"))));
		Window janela = espera();
		// The last argument false yields a JasperViewer window, while true in the next test yields
		// a JDialog.
		assertTrue(janela instanceof JasperViewer);
		assertEquals(NOMES, textosDa(janela));
	}

	@Test
	public void relatorioSimplesModal() throws Exception {
		ExibeRelThread exibeRel = new ExibeRelThread("modal");
		exibeRel.exibeRelatorioSimples(CONSULTA, REL, new HashMap(), URL, DRIVER, "sa", "", true);
		exibeRel.start(null);
		Window janela = espera();
		assertEquals("Visualização do Relatório", ((JDialog) janela).getTitle());
		assertEquals(NOMES, textosDa(janela));
		// The join comes after textosDa has closed the modal dialog, and the check shows that the
		// thread ends once that dialog is gone.
		exibeRel.join(5000);
		assertFalse(exibeRel.isAlive());
	}

	@Test
	public void relatorioComSubRelatorioUsaConexao() throws Exception {
		ExibeRelThread exibeRel = new ExibeRelThread("composto");
		exibeRel.exibeRelatorio_SubRelatorio(CONSULTA, REL, new HashMap(), URL, DRIVER, "sa", "");
		exibeRel.start(null);
		// Caneta and Papel come from the ITEM table, so the subreport ran with the thread's
		// connection after the three names.
		assertEquals(Arrays.asList("Ana", "Bruno", "Carla", "Caneta", "Papel"), textosDa(espera()));
	}

	@Test
	public void relatorioTabelasUsaConsultaDoRelatorio() throws Exception {
		JProgressBar barra = new JProgressBar();
		ExibeRelThread exibeRel = new ExibeRelThread("tabelas");
		// No query is passed, so the rows come from the query stored in the report itself.
		exibeRel.exibeRelatorioTabelas(REL, new HashMap(), URL, DRIVER, "sa", "");
		exibeRel.start(barra);
		exibeRel.join(5000);
		// The bar's text is read after join, so it is the text left when the thread finished.
		assertEquals("Visualizar relatório.", barra.getString());
		assertEquals(NOMES, textos((JasperPrint) JRLoader.loadObject(new File(REL + ".jrprint"))));
		Window janela = espera();
		assertEquals(new Locale("pt", "BR"), visualizador(janela).getLocale());
		assertEquals(NOMES, textosDa(janela));
	}

	@Test
	public void relatorioSemConexaoMostraPropriedades() throws Exception {
		ExibeRelThread exibeRel = new ExibeRelThread("colecao");
		// No connection is involved; the three Pessoa beans supply the NOME rows.
		exibeRel.exibeRelatorioSemConexao(new ColecaoDataSource(pessoas()), REL, new HashMap(), false);
		exibeRel.start(null);
		exibeRel.join(5000);
		assertEquals(NOMES, textosDa(espera()));
	}

	/** Roda no thread do teste: o limite de tempo o libera se um diálogo de erro o prender. */
	@Test(timeout = 10000)
	public void resumoRemessaGeraPdf() throws Exception {
		new File("target/resumo.pdf").delete();
		new ExibeRelThread("remessa").gerarResumoRemessa(CONSULTA, REL, new HashMap(), URL, DRIVER, "sa", "", "target/", "resumo.pdf");
		// Only page 1 is read, which is enough for three short names.
		String texto = new PdfTextExtractor(new PdfReader("target/resumo.pdf")).getTextFromPage(1);
		for (String nome : NOMES) {
			assertTrue(texto, texto.contains(nome));
		}
	}

	@Test
	public void dataSourceLidoDepoisDeDesconectar() throws Exception {
		// getDataSource takes no login, so the user goes in the URL; the rows are read here after
		// that call has returned.
		JRDataSource dataSource = ExibeRelThread.getDataSource(CONSULTA, URL + ";USER=sa", DRIVER);
		JRDesignField campo = new JRDesignField();
		campo.setName("NOME");
		List<Object> nomes = new ArrayList<Object>();
		while (dataSource.next()) {
			nomes.add(dataSource.getFieldValue(campo));
		}
		assertEquals(NOMES, nomes);
		// A query on a missing table yields null instead of an exception.
		assertNull(ExibeRelThread.getDataSource("SELECT * FROM NADA", URL + ";USER=sa", DRIVER));
	}

	@Test
	public void carregaRelatorioCompilado() {
		// The base name is loaded as a compiled report, and a missing file yields null.
		assertEquals("relatorio", ExibeRelThread.getJasperReport(REL).getName());
		assertNull(ExibeRelThread.getJasperReport(DIR + "inexistente"));
	}

	@Test
	public void estadoEBarraDuranteExecucao() throws Exception {
		JProgressBar barra = new JProgressBar();
		ExibeRelThread exibeRel = new ExibeRelThread("estado");
		exibeRel.exibeRelatorioSemConexao(new ColecaoDataSource(pessoas()), REL, new HashMap(), true);
		// Not running before start, running and indeterminate while the modal dialog is open, and
		// both cleared after the thread ends.
		assertFalse(exibeRel.isRuning());
		exibeRel.start(barra);
		Window janela = espera();
		assertTrue(exibeRel.isRuning() && barra.isIndeterminate());
		assertEquals(NOMES, textosDa(janela));
		exibeRel.join(5000);
		assertFalse(exibeRel.isRuning() || barra.isIndeterminate());
	}

	@Test
	public void falhasMostramMensagens() throws Exception {
		ExibeRelThread consultaErrada = new ExibeRelThread("consulta");
		consultaErrada.exibeRelatorioSimples("SELECT * FROM NADA", REL, new HashMap(), URL, DRIVER, "sa", "", false);
		consultaErrada.start(null);
		// Each failure shows an error dialog, and mensagemDa disposes it before the next case,
		// since espera returns the first showing window.
		String mensagem = mensagemDa(espera());
		assertTrue(mensagem, mensagem.contains("Erro ao efetuar consulta no banco de dados") && mensagem.contains("Estado da SQL: 42S02"));

		ExibeRelThread semJasper = new ExibeRelThread("jasper");
		semJasper.exibeRelatorioTabelas(DIR + "inexistente", new HashMap(), URL, DRIVER, "sa", "");
		semJasper.start(null);
		mensagem = mensagemDa(espera());
		assertTrue(mensagem, mensagem.contains("Erro ao gerar arquivo para impressão") && mensagem.contains("Nome do relatório: " + DIR + "inexistente"));

		ExibeRelThread semDriver = new ExibeRelThread("driver");
		semDriver.exibeRelatorio_SubRelatorio(CONSULTA, REL, new HashMap(), URL, "driver.Inexistente", "sa", "");
		semDriver.start(null);
		mensagem = mensagemDa(espera());
		assertTrue(mensagem, mensagem.contains("Erro não identificado ao gerar relatório composto.") && mensagem.contains("ClassNotFoundException"));

		ExibeRelThread semConexao = new ExibeRelThread("colecao");
		// With a missing report and no connection, the assertions below expect no window to be
		// showing.
		semConexao.exibeRelatorioSemConexao(new ColecaoDataSource(pessoas()), DIR + "inexistente", new HashMap(), false);
		semConexao.start(null);
		semConexao.join(5000);
		for (Window janela : Window.getWindows()) {
			assertFalse(janela.isShowing());
		}
	}

	private static List<Pessoa> pessoas() {
		List<Pessoa> pessoas = new ArrayList<Pessoa>();
		for (String nome : NOMES) {
			pessoas.add(new Pessoa(nome));
		}
		return pessoas;
	}

	/** Espera a janela que o thread mostra. */
	private static Window espera() throws InterruptedException {
		// 200 rounds of 50 ms give up after about 10 seconds.
		for (int i = 0; i < 200; i++) {
			for (Window janela : Window.getWindows()) {
				if (janela.isShowing()) {
					return janela;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("nenhuma janela apareceu");
	}

	private static <T> T procura(Container pai, Class<T> tipo) {
		for (Component filho : pai.getComponents()) {
			if (tipo.isInstance(filho)) {
				return tipo.cast(filho);
			}
			// Depth-first search in component order; the first match at any depth wins.
			T achado = filho instanceof Container ? procura((Container) filho, tipo) : null;
			if (achado != null) {
				return achado;
			}
		}
		return null;
	}

	private static JRViewer visualizador(Window janela) {
		return procura(janela, JRViewer.class);
	}

	/** Os textos do relatório que a janela mostra; fecha a janela. */
	private static List<String> textosDa(Window janela) throws Exception {
		// The viewer's field is not public, so reflection with setAccessible is the way to read
		// the report it displays.
		Field campo = JRViewer.class.getDeclaredField("jasperPrint");
		campo.setAccessible(true);
		JasperPrint jasperPrint = (JasperPrint) campo.get(visualizador(janela));
		janela.dispose();
		return textos(jasperPrint);
	}

	/** A mensagem do diálogo de erro; fecha o diálogo. */
	private static String mensagemDa(Window janela) {
		// getMessage returns an Object, so toString gives the text that the error checks match
		// against.
		String mensagem = procura(janela, JOptionPane.class).getMessage().toString();
		janela.dispose();
		return mensagem;
	}

	private static List<String> textos(JasperPrint jasperPrint) {
		List<String> textos = new ArrayList<String>();
		// getPages is used as a raw list, so each page is cast before its elements are read.
		for (Object pagina : jasperPrint.getPages()) {
			juntaTextos(((JRPrintPage) pagina).getElements(), textos);
		}
		return textos;
	}

	private static void juntaTextos(List elementos, List<String> textos) {
		for (Object elemento : elementos) {
			// Only the text elements found directly on each page are collected, in their element
			// order.
			if (elemento instanceof JRPrintText) {
				textos.add(((JRPrintText) elemento).getText());
			}
		}
	}
}
