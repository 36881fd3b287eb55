/*
 * Fills JasperReports reports on a worker thread and shows them in a viewer window, reporting
 * failures through message dialogs and a log4j logger. A caller first calls one of the public
 * configuring methods, which only copy the query, report base name, parameter map and connection
 * data into fields and choose a Model. It then calls start, optionally with a progress bar, and
 * run dispatches on that Model to the matching private method. Report files are found by appending
 * ".jasper" or ".jrprint" to the base name. The public gerarResumoRemessa is the exception: it
 * fills and exports a PDF at once, on the calling thread.
 */
package br.gov.pi.tce.sagres.utils;

import br.gov.pi.tce.sagres.utils.objdatasource.ColecaoDataSource;

import java.awt.Component;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRResultSetDataSource;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.view.JasperViewer;

import org.apache.log4j.Logger;

/**
 * Each instance serves one report, because Thread.start may only be called once per thread. Every
 * configuring call overwrites the fields left by an earlier one.
 */
public class ExibeRelThread extends Thread {

	private String query;
	private String nomeRelatorio;
	/**
	 * The same map object is handed to JasperFillManager. The sub-report mode adds a "CONEXAO"
	 * entry to it, so the caller's map is changed.
	 */
	private Map parametros;
	private String url;
	private String driver;
	private String login;
	private String senha;
	/**
	 * Read only by the simple and no-connection modes; the other modes ignore it.
	 */
	private boolean isModal;

	/**
	 * Each constant selects exactly one private method in run.
	 */
	private static enum Model {

		EXIBERELATORIO_SUBRELATORIO, EXIBERELATORIOTABELAS, EXIBERELATORIOSIMPLES, EXIBERELATORIOSEMCONEXAO
	};

	/**
	 * Volatile so that isRuning, called from another thread, sees the writes made inside run.
	 */
	private volatile boolean estaExecutando = false;
	/**
	 * Default mode, so a start without any configuring call takes the simple path with whatever
	 * fields are set.
	 */
	private Model modeloRelatorio = Model.EXIBERELATORIOSIMPLES;
	private ColecaoDataSource colecaoDataSource;
	/**
	 * Optional; while it is null, setIndeterminate and setString do nothing.
	 */
	private JProgressBar progressBar = null;

	private static Logger log = Logger.getLogger(ExibeRelThread.class);

	public ExibeRelThread(String nome) {
		super(nome);
	}

	@Override
	public void run() {

		// Set only once run begins, so isRuning can still return false just after start returns.
		estaExecutando = true;

		// The bar stays indeterminate for the whole fill and view. Each private method catches
		// Exception itself, so the reset below is reached unless an Error escapes.
		setIndeterminate(true);

		switch (modeloRelatorio) {
			
			case EXIBERELATORIO_SUBRELATORIO:
				System.out.println("EXIBERELATORIO_SUBRELATORIO");
				exibeRelatorio_SubRelatorio();
				break;
			case EXIBERELATORIOTABELAS:
				System.out.println("EXIBERELATORIOTABELAS");
				exibeRelatorioTabelas();
				break;
			case EXIBERELATORIOSIMPLES:
				System.out.println("EXIBERELATORIOSIMPLES");
				exibeRelatorioSimples();
				break;
			case EXIBERELATORIOSEMCONEXAO:
				System.out.println("EXIBERELATORIOSEMCONEXAO");
				exibeRelatorioSemConexao();
				break;
			default:
				break;
		}

		setIndeterminate(false);

		estaExecutando = false;
	}

	/**
	 * The bar is stored before start, so the new thread is guaranteed to see it.
	 */
	public void start(JProgressBar progress) {
		progressBar = progress;
		start();
	}

	/**
	 * Muda o estado da ProgressBar
	 */
	private void setIndeterminate(boolean ativado) {
		if (progressBar != null) {
			progressBar.setIndeterminate(ativado);
		}
	}

	/**
	 * muda o texto da ProgressBar.
	 */
	private void setString(String mensagem) {
		if (progressBar != null) {
			progressBar.setString(mensagem);
			// Repaint asks Swing to redraw, so the new text is shown without waiting for another
			// change to the bar.
			progressBar.repaint();
		}
	}

	public boolean isRuning() {
		return estaExecutando;
	}

	/**
	 * @return Retorna a o JasperReport.
	 */
	public static JasperReport getJasperReport(String relatorio) {

		try {
			// For example, "rel/notas" loads "rel/notas.jasper". On a JRException it logs and
			// returns null, so callers must check for null.
			return (JasperReport) JRLoader.loadObject(relatorio + ".jasper");
		} catch (JRException e) {
			log.error("br.gov.pi.tce.sagres.utils.ExibeRel - metodo getJasperReport", e);
			return null;
		}
	}

	/**
	 * Only stores the settings and picks the mode; nothing runs until start.
	 */
	public void exibeRelatorio_SubRelatorio(String query, String nomeRelatorio, Map parametros, String url, String driver, String login, String senha) {
		this.query = query;
		this.nomeRelatorio = nomeRelatorio;
		this.parametros = parametros;
		this.url = url;
		this.driver = driver;
		this.login = login;
		this.senha = senha;

		modeloRelatorio = Model.EXIBERELATORIO_SUBRELATORIO;
	}

	/**
	 * Runs the query, wraps the result set as the report's rows, and gives the report the open
	 * connection as parameter CONEXAO.
	 */
	private void exibeRelatorio_SubRelatorio() {

		ManipulaBD mBD = null;

		try {
			mBD = new ManipulaBD(login, senha, url, driver);

			mBD.consulta(query);

			JRResultSetDataSource jrDataSource = new JRResultSetDataSource(mBD.getRs());

			// The connection must stay open until the fill ends, which is why desconecta is called
			// only in the finally block.
			parametros.put("CONEXAO", mBD.getConnection());

			// Writes the filled report to base name + ".jrprint". The viewer below then reads that
			// file back from disk.
			JasperFillManager.fillReportToFile(nomeRelatorio + ".jasper", nomeRelatorio + ".jrprint", parametros, jrDataSource);

			// The two flags mean the file is a serialized object, not XML, and that closing the
			// viewer does not end the JVM.
			JasperViewer.viewReport(nomeRelatorio + ".jrprint", false, false);

		} catch (JRException jre) {
			// JRException and SQLException each get a specific message, and any other Exception
			// gets the general one. The dialog, with no parent, blocks this worker thread until
			// the user dismisses it.
			JOptionPane.showMessageDialog(null, getMsgJRexception(jre, nomeRelatorio), "Erro", JOptionPane.ERROR_MESSAGE);
			log.error("br.gov.pi.tce.sagres.utils.ExibeRel - metodo exibeRelatorio_SubRelatorio", jre);

		} catch (SQLException sQLException) {
			JOptionPane.showMessageDialog(null, getMsgSqlException(sQLException), "Erro", JOptionPane.ERROR_MESSAGE);
			log.error("br.gov.pi.tce.sagres.utils.ExibeRel - metodo exibeRelatorio_SubRelatorio", sQLException);
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(null, ExibeRelThread.getMsgExcecaoGeral(ex, "ao gerar relatório composto.", null), "Erro ao gerar relatório composto", JOptionPane.ERROR_MESSAGE);
			log.error("br.gov.pi.tce.sagres.utils.ExibeRel - metodo exibeRelatorio_SubRelatorio", ex);
		} finally {
			try {
				// Runs after success or failure. Errors while closing are only logged, so they
				// never replace the first error already reported.
				mBD.desconecta();
			} catch (SQLException sQLException) {
				log.error("br.gov.pi.tce.sagres.utils.ExibeRel - metodo exibeRelatorio_SubRelatorio", sQLException);
			} catch (Exception ex) {
				log.error("br.gov.pi.tce.sagres.utils.ExibeRel - metodo exibeRelatorio_SubRelatorio", ex);
			}
		}
	}

	public void exibeRelatorioTabelas(String nomeRelatorio, Map parametros, String url, String driver,
			String login, String senha) {
		this.nomeRelatorio = nomeRelatorio;
		this.parametros = parametros;
		this.url = url;
		this.driver = driver;
		this.login = login;
		this.senha = senha;
		modeloRelatorio = Model.EXIBERELATORIOTABELAS;
	}

	/**
	 * Runs no query of its own; the report's embedded query runs on the connection passed to the
	 * fill.
	 */
	private void exibeRelatorioTabelas() {

		ManipulaBD mBD = null;
		try {
			mBD = new ManipulaBD(login, senha, url, driver);

			setString("Gerando relatório...");
			// With this overload JasperReports names the output after the source, so "x.jasper"
			// becomes "x.jrprint", and the viewer below depends on that name.
			JasperFillManager.fillReportToFile(nomeRelatorio + ".jasper", parametros, mBD.getConnection());

			setString("Visualizar relatório.");
			// The pt_BR locale sets the language of the viewer's own labels.
			JasperViewer.viewReport(nomeRelatorio + ".jrprint", false, false, new Locale("pt", "BR"));

		} catch (SQLException sQLException) {
			JOptionPane.showMessageDialog(null, getMsgSqlException(sQLException), "Erro", JOptionPane.ERROR_MESSAGE);
			log.error("br.gov.pi.tce.sagres.utils.ExibeRel - metodo exibeRelatorioSimples", sQLException);
		} catch (JRException jre) {
			JOptionPane.showMessageDialog(null, getMsgJRexception(jre, nomeRelatorio), "Erro", JOptionPane.ERROR_MESSAGE);
			log.error("br.gov.pi.tce.sagres.utils.ExibeRel - metodo exibeRelatorioSimples", jre);
		} catch (Exception ex) { //para pegar demais exceções
			JOptionPane.showMessageDialog(null, ExibeRelThread.getMsgExcecaoGeral(ex, "ao gerar relatório simples.", null), "Erro ao gerar relatório composto", JOptionPane.ERROR_MESSAGE);
					log.error("br.gov.pi.tce.sagres.utils.ExibeRel - metodo exibeRelatorioSimples", ex);
		} finally {
			try {
				mBD.desconecta();
			} catch (SQLException sQLException) {
				log.error("br.gov.pi.tce.sagres.utils.ExibeRel - metodo exibeRelatorioSimples", sQLException);
			} catch (Exception ex) {
				log.error("br.gov.pi.tce.sagres.utils.ExibeRel - metodo exibeRelatorioSimples", ex);
			}
		}
	}

	/**
	 * Moves the viewer's content pane into a modal 800x600 JDialog centred on the screen, owned by
	 * a new JFrame that is never shown. The JasperViewer frame itself is never made visible, and
	 * setVisible blocks until the dialog closes.
	 */
	private static void exibeRelatorioModal(JasperViewer jrViewer) {
		// Cria uma instância do JDialog no modo modal
		JDialog viewer = new JDialog(new JFrame(), "Visualização do Relatório", true);
		viewer.setSize(800, 600);
		viewer.setLocationRelativeTo(null);
		viewer.getContentPane().add(jrViewer.getContentPane());
		viewer.setVisible(true);
		// Fechado o diálogo, libera a janela dona e, com ela, o próprio diálogo
		viewer.getOwner().dispose();
	}

	public void exibeRelatorioSimples(String query, String nomeRelatorio, Map parametros, String url, String driver, String login, String senha, boolean isModal) {
		this.query = query;
		this.nomeRelatorio = nomeRelatorio;
		this.parametros = parametros;
		this.url = url;
		this.driver = driver;
		this.login = login;
		this.senha = senha;
		this.isModal = isModal;

		modeloRelatorio = Model.EXIBERELATORIOSIMPLES;
	}

	/**
	 * In modal mode the report is filled in memory and the dialog blocks this thread, so isRuning
	 * stays true until the user closes it. Otherwise the report is written to a ".jrprint" file
	 * and shown in a separate viewer, and the thread finishes at once.
	 */
	private void exibeRelatorioSimples() {

		ManipulaBD mBD = null;
		try {
			mBD = new ManipulaBD(login, senha, url, driver);

			setString("Consultando informações no banco...");
			mBD.consulta(query);

			JRResultSetDataSource jrRs = new JRResultSetDataSource(mBD.getRs());

			if (isModal) {
				JasperReport relatoriosJasper = (JasperReport) JRLoader.loadObject(nomeRelatorio + ".jasper");
				JasperPrint jasperPrint = JasperFillManager.fillReport(relatoriosJasper, parametros, jrRs);
				JasperViewer jrViewer = new JasperViewer(jasperPrint, false);
				
				JasperExportManager.exportReportToPdfFile(jasperPrint, "C:\\PDF_DevMedia.pdf");

				// Usa o método para exibir o JasperViewer dentro de um JDialog modal
				exibeRelatorioModal(jrViewer);
			} else {
				
				JasperFillManager.fillReportToFile(nomeRelatorio + ".jasper", nomeRelatorio + ".jrprint", parametros, jrRs);
				JasperViewer.viewReport(nomeRelatorio + ".jrprint", false, false);
			}

		} catch (SQLException sQLException) {
			JOptionPane.showMessageDialog(null, getMsgSqlException(sQLException), "Erro", JOptionPane.ERROR_MESSAGE);
			log.error("br.gov.pi.tce.sagres.utils.ExibeRel - metodo exibeRelatorioSimples", sQLException);
		} catch (JRException jre) {
			JOptionPane.showMessageDialog(null, getMsgJRexception(jre, nomeRelatorio), "Erro", JOptionPane.ERROR_MESSAGE);
			log.error("br.gov.pi.tce.sagres.utils.ExibeRel - metodo exibeRelatorioSimples", jre);
		} catch (Exception ex) { //para pegar demais exceções
			JOptionPane.showMessageDialog(null, ExibeRelThread.getMsgExcecaoGeral(ex, "ao gerar relatório simples.", null), "Erro ao gerar relatório composto", JOptionPane.ERROR_MESSAGE);
			log.error("br.gov.pi.tce.sagres.utils.ExibeRel - metodo exibeRelatorioSimples", ex);
		} finally {
			try {
				mBD.desconecta();
			} catch (SQLException sQLException) {
				log.error("br.gov.pi.tce.sagres.utils.ExibeRel - metodo exibeRelatorioSimples", sQLException);
			} catch (Exception ex) {
				log.error("br.gov.pi.tce.sagres.utils.ExibeRel - metodo exibeRelatorioSimples", ex);
			}
		}
	}

	/**
	 * Static and independent of the thread state. It uses the two-argument ManipulaBD constructor
	 * and returns null after logging any exception.
	 */
	public static JRDataSource getDataSource(String query, String url, String driver) {
		ManipulaBD mBD = null;

		try {
			mBD = new ManipulaBD(url, driver);
			mBD.consulta(query);
			ResultSet rs = mBD.getRs();

			mBD.desconecta();

			return new JRResultSetDataSource(rs);

		} catch (SQLException sQLException) {
			log.error("br.gov.pi.tce.sagres.utils.ExibeRel - metodo getDataSource", sQLException);
		} catch (Exception ex) {
			log.error("br.gov.pi.tce.sagres.utils.ExibeRel - metodo getDataSource", ex);
		} finally {
			// Fecha a conexão também quando a consulta falha; fechar de novo não tem efeito
			try {
				mBD.desconecta();
			} catch (Exception ex) {
				log.error("br.gov.pi.tce.sagres.utils.ExibeRel - metodo getDataSource", ex);
			}
		}

		return null;
	}

	/**
	 * Needs no database settings, because the rows come from the given ColecaoDataSource.
	 */
	public void exibeRelatorioSemConexao(ColecaoDataSource colecaoDataSource, String nomeRelatorio, Map parametros, boolean isModal) {
		this.colecaoDataSource = colecaoDataSource;
		this.nomeRelatorio = nomeRelatorio;
		this.parametros = parametros;
		this.isModal = isModal;
		modeloRelatorio = Model.EXIBERELATORIOSEMCONEXAO;
	}

	/**
	 * Unlike the other modes, failures here are only logged; the user sees no dialog.
	 */
	private void exibeRelatorioSemConexao() {
		try {
			JasperReport relatoriosJasper = (JasperReport) JRLoader.loadObject(nomeRelatorio + ".jasper");
			JasperPrint jasperPrint = JasperFillManager.fillReport(relatoriosJasper, parametros, colecaoDataSource);

			if (isModal) {

				JasperViewer jrViewer = new JasperViewer(jasperPrint, false);

				// Usa o método para exibir o JasperViewer dentro de um JDialog modal
				exibeRelatorioModal(jrViewer);
			} else {

				// Passing false means closing this viewer does not end the JVM.
				JasperViewer.viewReport(jasperPrint, false);
			}

		} catch (JRException ex) {
			log.error("br.com.microminas.utils - ExibeRel - metodo exibeRelatorioSimples", ex);
		} catch (Exception ex) { //para pegar demais exceções
			log.error("br.com.microminas.utils - ExibeRel - metodo exibeRelatorioSimples", ex);
		}
	}

	/**
	 * Método utilitário para a mensagem do JRexception.
	 *
	 * @param jre
	 * @param nomeRelatorio
	 * @return String
	 */
	private static String getMsgJRexception(JRException jre, String nomeRelatorio) {
		// Uses the cause's class name when a cause exists, otherwise a fallback text. For example,
		// a JRException wrapping an IOException yields "Possível Causa: java.io.IOException".
		return "Atenção! Erro ao gerar arquivo para impressão.\n"
				+ "Nome do relatório: " + nomeRelatorio + "\n"
				+ "Possível Causa: " + (jre.getCause() == null ? " Não identificada pelo sistema." : jre.getCause().getClass().getName()) + "\n"
				+ "Mensagem da Exceção: " + (jre.getMessage() == null ? " Não informada" : jre.getMessage());
	}

	/**
	 * Método utilitário para a mensagem do SqlException.
	 *
	 * @param s
	 * @return String
	 */
	private static String getMsgSqlException(SQLException s) {
		// getSQLState can be null, and string concatenation then shows "null" in the message.
		return "Atenção! Erro ao efetuar consulta no banco de dados.\n"
				+ "Possível causa não identificada.\n"
				+ "Sugestões:\n"
				+ "1. Se você estiver usando um terminal tente reiniciar seu computador e verifique\n"
				+ "se a rede está funcionando, se estiver acessando o programa no servidor,\n"
				+ "tente reiniciá-lo, e caso o erro persista, entre em contado conosco.\n"
				+ "2.Verifique se o servidor foi desligado e ligue-o novamente.\n"
				+ "Estado da SQL: " + s.getSQLState() + "\n"
				+ "Mensagem do banco de dados: " + (s.getMessage() == null ? "Não informada" : s.getMessage());
	}

	/**
	 *
	 * @param e (Exception lançada)
	 * @param operacao (Operação executada)
	 * @param telaOrigem (Tela onde ocorreu a exceção)
	 * @return Mensagem de erro simples para tratar exceções não previstas.
	 */
	private static String getMsgExcecaoGeral(Exception e, String operacao, Component telaOrigem) {
		// Prints the stack trace to standard error as a side effect. Every call in this class
		// passes null for telaOrigem, so the screen line always reads " não identificada".
		e.printStackTrace();
		return "Atenção! Erro não identificado " + operacao + ".\n"
				+ "Por gentileza, anote o conteúdo desta mensagem e informe-nos sobre\n"
				+ "este erro pelo email suporte@relatorios.example\n"
				+ "Mensagem da exceção" + (e.getMessage() == null ? " não informada." : ": " + e.getMessage()) + "\n"
				+ "Nome da Classe da Exceção: " + e.getClass().getName() + "\n"
				+ "Tela: " + (telaOrigem == null ? " não identificada" : telaOrigem.getClass().getSimpleName());
	}
	
	/**
	 * Runs at once on the calling thread and does not change modeloRelatorio or estaExecutando.
	 * The PDF path is caminho + nomArquivo joined directly, so "/tmp/" + "r.pdf" gives
	 * "/tmp/r.pdf", while "/tmp" gives "/tmpr.pdf".
	 */
	public void gerarResumoRemessa(String query, String nomeRelatorio, Map parametros, 
								   String url, String driver, String login, String senha,
								   String caminho, String nomArquivo) {
		
		this.query = query;
		this.nomeRelatorio = nomeRelatorio;
		this.parametros = parametros;
		this.url = url;
		this.driver = driver;
		this.login = login;
		this.senha = senha;
		
		gerarResumoRemessa(caminho, nomArquivo);
		
	}

	/**
	 * setString only has an effect if a progress bar was stored earlier through
	 * start(JProgressBar).
	 */
	private void gerarResumoRemessa(String caminho, String nomArquivo) {
		
		ManipulaBD mBD = null;
		try {
			mBD = new ManipulaBD(login, senha, url, driver);

			setString("Consultando informações no banco...");
			mBD.consulta(query);
			
			JRResultSetDataSource jrRs = new JRResultSetDataSource(mBD.getRs());
			
			JasperFillManager.fillReportToFile(nomeRelatorio + ".jasper", nomeRelatorio + ".jrprint", parametros, jrRs);
			// Exports the ".jrprint" file that the line above just wrote, so both steps must use
			// the same base name.
			JasperExportManager.exportReportToPdfFile(nomeRelatorio + ".jrprint", caminho + nomArquivo);
		
		}catch (SQLException sQLException) {
			JOptionPane.showMessageDialog(null, getMsgSqlException(sQLException), "Erro", JOptionPane.ERROR_MESSAGE);
			log.error("br.gov.pi.tce.sagres.utils.ExibeRel - metodo exibeRelatorioSimples", sQLException);
		} catch (JRException jre) {
			JOptionPane.showMessageDialog(null, getMsgJRexception(jre, nomeRelatorio), "Erro", JOptionPane.ERROR_MESSAGE);
			log.error("br.gov.pi.tce.sagres.utils.ExibeRel - metodo exibeRelatorioSimples", jre);
		} catch (Exception ex) { //para pegar demais exceções
			JOptionPane.showMessageDialog(null, ExibeRelThread.getMsgExcecaoGeral(ex, "ao gerar relatório simples.", null), "Erro ao gerar relatório composto", JOptionPane.ERROR_MESSAGE);
			log.error("br.gov.pi.tce.sagres.utils.ExibeRel - metodo exibeRelatorioSimples", ex);
		} finally {
			try {
				mBD.desconecta();
			} catch (SQLException sQLException) {
				log.error("br.gov.pi.tce.sagres.utils.ExibeRel - metodo exibeRelatorioSimples", sQLException);
			} catch (Exception ex) {
				log.error("br.gov.pi.tce.sagres.utils.ExibeRel - metodo exibeRelatorioSimples", ex);
			}
		}
	}
}
